/*
 * Extends the API 26 bar styling by also letting the window's content extend into display-cutout
 * areas on its short edges.
 */
package app.chrome;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class SystemBarStylerApi28 extends SystemBarStylerApi26 {

    @Override
    public void applyStyle(SystemBarStyle statusBarStyle, SystemBarStyle navigationBarStyle,
                           Window window, View view, boolean statusBarDarkContentEnabled,
                           boolean navigationBarDarkContentEnabled)
    {
        // The inherited edge-to-edge layout and bar colouring run first; the cutout mode is then
        // set on the window's current attributes.
        super.applyStyle(statusBarStyle, navigationBarStyle, window, view,
            statusBarDarkContentEnabled, navigationBarDarkContentEnabled);
        // Content also lays out under a display cutout on the short edges.
        window.getAttributes().layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
