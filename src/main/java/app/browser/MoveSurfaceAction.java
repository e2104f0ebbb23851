package app.browser;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

import android.view.View;
import android.webkit.WebView;

// Captured action that completes an Android view surface move before dismissal.
public final class MoveSurfaceAction extends Lambda implements Function0 {
    public final Function0<Unit> moveSurface;
    public final View targetView;
    public final WebView webView;
    public final SnapshotHandoff handoff;
    public final int localGeneration;
    public final Function0<Unit> dismiss;

    public MoveSurfaceAction(Function0<Unit> function0, View view, WebView webView, SnapshotHandoff snapshotHandoff, int i, Function0<Unit> function02) {
        super(0);
        this.moveSurface = function0;
        this.targetView = view;
        this.webView = webView;
        this.handoff = snapshotHandoff;
        this.localGeneration = i;
        this.dismiss = function02;
    }

    @Override
    public Object invoke() {
        doInvoke();
        return Unit.INSTANCE;
    }

    public final void doInvoke() {
        this.moveSurface.invoke();
        // The WebView is awaited when no target view is given or the WebView is still shown;
        // otherwise the new native view is awaited. Both waits keep the same generation, so a
        // newer operation cancels the dismissal.
        if (this.targetView == null || this.webView.isShown()) {
            SnapshotHandoff snapshotHandoff = this.handoff;
            int i = this.localGeneration;
            // Dismiss runs only after the moved surface has drawn, or after the timeout.
            SnapshotHandoff.awaitFrameFor(snapshotHandoff, i, new WebReadyAction(this.handoff, this.webView), this.dismiss);
            return;
        }
        SnapshotHandoff snapshotHandoff2 = this.handoff;
        int i2 = this.localGeneration;
        SnapshotHandoff.awaitFrameFor(snapshotHandoff2, i2, new ViewReadyAction(this.handoff, this.targetView), this.dismiss);
    }
}
