/*
 * Completion of the first wait in transitionFromWeb: it runs the caller's surface move, then
 * starts a second wait under the same generation for the destination to draw, and dismiss runs
 * when that wait finishes or times out.
 */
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

    public MoveSurfaceAction(Function0<Unit> moveSurface, View targetView, WebView webView, SnapshotHandoff handoff, int localGeneration, Function0<Unit> dismiss) {
        super(0);
        this.moveSurface = moveSurface;
        this.targetView = targetView;
        this.webView = webView;
        this.handoff = handoff;
        this.localGeneration = localGeneration;
        this.dismiss = dismiss;
    }

    @Override
    public Object invoke() {
        doInvoke();
        return Unit.INSTANCE;
    }

    public final void doInvoke() {
        this.moveSurface.invoke();
        // isShown is read after moveSurface has run. With no target view, or with the WebView
        // still shown, the WebView is awaited through webReady; otherwise the native target view
        // is awaited through frameReady.
        if (this.targetView == null || this.webView.isShown()) {
            SnapshotHandoff.awaitFrameFor(this.handoff, this.localGeneration, new WebReadyAction(this.handoff, this.webView), this.dismiss);
            return;
        }
        SnapshotHandoff.awaitFrameFor(this.handoff, this.localGeneration, new ViewReadyAction(this.handoff, this.targetView), this.dismiss);
    }
}
