/*
 * Lays the window out edge to edge, colors the status bar with its style's colorFor value for its
 * dark-content flag and sets its light appearance to the negated flag; the navigation bar gets
 * only its style's fallbackColor, with no appearance change.
 */
package app.chrome;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import android.view.View;
import android.view.Window;

public final class SystemBarStylerLegacy extends SystemBarStyler {

    @Override
    public void applyStyle(SystemBarStyle statusBarStyle, SystemBarStyle navigationBarStyle,
                           Window window, View view, boolean statusBarDarkContentEnabled,
                           boolean navigationBarDarkContentEnabled)
    {
        WindowCompat.setDecorFitsSystemWindows(window, false);

        window.setStatusBarColor(statusBarStyle.colorFor(statusBarDarkContentEnabled));
        window.setNavigationBarColor(navigationBarStyle.fallbackColor());

        new WindowInsetsControllerCompat(window, view)
            .setAppearanceLightStatusBars(!statusBarDarkContentEnabled);
    }
}
