/*
 * Lays the window out edge to edge, colors each bar with its style's resolvedColor for that bar's
 * dark-content flag, turns off status bar contrast enforcement, and sets both bars' light
 * appearance to the negated flag.
 */
package app.chrome;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import android.graphics.Color;
import android.view.View;
import android.view.Window;

public class SystemBarStylerApi29 extends SystemBarStylerApi28 {

    @Override
    public void applyStyle(SystemBarStyle statusBarStyle, SystemBarStyle navigationBarStyle,
                           Window window, View view, boolean statusBarDarkContentEnabled,
                           boolean navigationBarDarkContentEnabled)
    {
        WindowCompat.setDecorFitsSystemWindows(window, false);

        window.setStatusBarColor(statusBarStyle.resolvedColor(statusBarDarkContentEnabled));
        window.setNavigationBarColor(navigationBarStyle.resolvedColor(navigationBarDarkContentEnabled));

        window.setStatusBarContrastEnforced(false);
        // The navigation bar keeps system contrast enforcement only when its style's contrast
        // value equals Color.TRANSPARENT; any other value turns it off.
        window.setNavigationBarContrastEnforced(
            navigationBarStyle.contrast() == Color.TRANSPARENT);

        WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(window, view);
        insetsController.setAppearanceLightStatusBars(!statusBarDarkContentEnabled);
        insetsController.setAppearanceLightNavigationBars(!navigationBarDarkContentEnabled);
    }
}
