/*
 * Ready step that MoveSurfaceAction uses when a target view exists and the WebView is no longer
 * shown after the move. It passes the wait's completion to the handoff's frameReady for that view,
 * so the wait ends when the view draws.
 */
package app.browser;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

import android.view.View;

// Ready callback that waits for a native Android view to commit a frame.
public final class ViewReadyAction extends Lambda implements Function1 {
    public final SnapshotHandoff handoff;
    public final View view;

    public ViewReadyAction(SnapshotHandoff snapshotHandoff, View view) {
        super(1);
        this.handoff = snapshotHandoff;
        this.view = view;
    }

    public final void forward(Function0<Unit> function0) {
        SnapshotHandoff.getFrameReady(this.handoff).invoke(this.view, function0);
    }

    @Override
    public Object invoke(Object obj) {
        forward((Function0) obj);
        return Unit.INSTANCE;
    }
}
