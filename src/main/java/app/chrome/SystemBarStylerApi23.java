/*
 * Lays the window out edge to edge, colors each bar with its style's colorFor value for that bar's
 * dark-content flag, and sets both bars' light appearance to the opposite of that flag.
 */
package app.chrome;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import android.view.View;
import android.view.Window;

public class SystemBarStylerApi23 extends SystemBarStyler {

    @Override
    public void applyStyle(SystemBarStyle statusBarStyle, SystemBarStyle navigationBarStyle,
                           Window window, View view, boolean statusBarDarkContentEnabled,
                           boolean navigationBarDarkContentEnabled)
    {
        WindowCompat.setDecorFitsSystemWindows(window, false);

        window.setStatusBarColor(statusBarStyle.colorFor(statusBarDarkContentEnabled));
        window.setNavigationBarColor(navigationBarStyle.colorFor(navigationBarDarkContentEnabled));

        WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(window, view);
        // The flag is negated, so a true dark-content flag turns the light appearance off for that
        // bar.
        insetsController.setAppearanceLightStatusBars(!statusBarDarkContentEnabled);
        insetsController.setAppearanceLightNavigationBars(!navigationBarDarkContentEnabled);
    }
}
