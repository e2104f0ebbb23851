/*
 * Draws system bar colors as scrim views rather than as window bar colors when the window spans
 * the screen. In that case both bars are made transparent and a SystemBarView is added to the
 * given view, painting the top edge with the status bar's resolvedColor and the left, right and
 * bottom edges with the navigation bar's. For a window that neither spans nor sets the
 * layout-in-screen flag, bar colors are left as they were. In both cases navigation bar contrast
 * enforcement and both bars' light appearance follow the styles and flags.
 */
package app.chrome;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import kotlin.collections.CollectionsKt;

import systembar.BarInset;
import systembar.SystemBarView;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

public final class SystemBarStylerScrim extends SystemBarStylerApi26 {

    @Override
    public void applyStyle(SystemBarStyle statusBarStyle, SystemBarStyle navigationBarStyle,
                           Window window, View view, boolean statusBarDarkContentEnabled,
                           boolean navigationBarDarkContentEnabled)
    {
        WindowCompat.setDecorFitsSystemWindows(window, false);

        WindowManager.LayoutParams params = window.getAttributes();
        // Any one test suffices: a window with both sizes WRAP_CONTENT and no
        // FLAG_LAYOUT_IN_SCREEN, such as a wrap-sized dialog, gets no scrim, while a MATCH_PARENT
        // width alone counts as covering.
        boolean coversScreen = ((params.flags
            & WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN) != 0) ||
            params.width != WindowManager.LayoutParams.WRAP_CONTENT ||
            params.height != WindowManager.LayoutParams.WRAP_CONTENT;

        if (coversScreen) {
            // The bars themselves go transparent so only the scrim colors show beneath them.
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
            int statusBarScrim = statusBarStyle.resolvedColor(statusBarDarkContentEnabled);
            int navigationBarScrim = navigationBarStyle.resolvedColor(
                navigationBarDarkContentEnabled);

            // Scrim views drawn behind the bars: the status bar side first, then the navigation bar sides.
            ViewGroup viewGroup = (ViewGroup)view;
            // The view must be a ViewGroup, or the cast throws. The scrim of an earlier call is
            // removed first, so each call leaves one SystemBarView.
            for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
                if (viewGroup.getChildAt(i) instanceof SystemBarView) viewGroup.removeViewAt(i);
            }
            viewGroup.addView(new SystemBarView(view.getContext(),
                CollectionsKt.listOf(
                    new BarInset(WindowInsets.Side.TOP, statusBarScrim),
                    new BarInset(WindowInsets.Side.LEFT, navigationBarScrim),
                    new BarInset(WindowInsets.Side.RIGHT, navigationBarScrim),
                    new BarInset(WindowInsets.Side.BOTTOM, navigationBarScrim))));
        }

        window.setNavigationBarContrastEnforced(
            navigationBarStyle.contrast() == Color.TRANSPARENT);

        WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(window, view);
        insetsController.setAppearanceLightStatusBars(!statusBarDarkContentEnabled);
        insetsController.setAppearanceLightNavigationBars(!navigationBarDarkContentEnabled);
    }
}
