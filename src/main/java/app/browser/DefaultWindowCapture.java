/*
 * Supplies the window capture used when SnapshotHandoff's mask constructor has bit 0x20 set, so
 * release can abort a capture that is still running.
 */
package app.browser;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Lambda;

import android.graphics.Bitmap;
import android.view.Window;

/**
 * Default capture: uses a fresh WindowSnapshotCapture for each call and returns its cancel action, which
 * release invokes.
 */
public final class DefaultWindowCapture extends Lambda implements Function2 {
    /**
     * Shared instance; each call still creates its own capture object, so no state carries over
     * between captures.
     */
    public static final DefaultWindowCapture INSTANCE = new DefaultWindowCapture();

    public DefaultWindowCapture() {
        super(2);
    }

    public final Function0<Unit> invoke(final Window window, final Function1<? super Bitmap, Unit> function1) {
        return new WindowSnapshotCapture(null, null, 3, null).startCapture(window, function1);
    }

    @Override
    public Object invoke(Object p1, Object p2) {
        // Untyped Function2 entry point; it casts both arguments and delegates to the typed
        // overload.
        return invoke((Window) p1, (Function1) p2);
    }
}
