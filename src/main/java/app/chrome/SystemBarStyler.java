package app.chrome;

import android.os.Build;
import android.view.View;
import android.view.Window;

/**
 * Lays a window out edge to edge and colours its status and navigation bars, one subclass per
 * platform level.
 */
public abstract class SystemBarStyler {

    public abstract void applyStyle(SystemBarStyle statusBarStyle, SystemBarStyle navigationBarStyle,
                                    Window window, View view, boolean statusBarDarkContentEnabled,
                                    boolean navigationBarDarkContentEnabled);

    /**
     * The newest level is tested first, so each device gets the most specific styler its level
     * allows.
     */
    public static SystemBarStyler forSdk(int sdk) {
        // From API 35 the window no longer draws bar colours, so the scrim views draw them.
        if (sdk >= Build.VERSION_CODES.VANILLA_ICE_CREAM) return new SystemBarStylerScrim();
        if (sdk >= Build.VERSION_CODES.Q) return new SystemBarStylerApi29();
        if (sdk >= Build.VERSION_CODES.P) return new SystemBarStylerApi28();
        if (sdk >= Build.VERSION_CODES.O) return new SystemBarStylerApi26();
        if (sdk >= Build.VERSION_CODES.M) return new SystemBarStylerApi23();
        return new SystemBarStylerLegacy();
    }

    /** Styles both bars of the window for a light or dark theme. */
    public static void apply(Window window, boolean dark) {
        // The status bar is automatic, so it is transparent in both themes and the system supplies
        // the contrast scrim.
        SystemBarStyle status = new SystemBarStyle(android.graphics.Color.TRANSPARENT,
            android.graphics.Color.TRANSPARENT, true);
        // The navigation scrims are mostly opaque white for light content and half-transparent
        // dark grey for dark.
        SystemBarStyle navigation = new SystemBarStyle(0xE6FFFFFF, 0x801B1B1B, false);
        // One theme flag drives both bars' dark-content choice, and the decor view is the view
        // styled.
        forSdk(Build.VERSION.SDK_INT).applyStyle(status, navigation, window, window.getDecorView(),
            dark, dark);
    }
}
