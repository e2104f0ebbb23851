/*
 * Ready step that MoveSurfaceAction uses when there is no target view or the WebView is still
 * shown. It hands the wait's completion to the handoff's webReady for that WebView, so the wait
 * ends when the WebView produces a frame.
 */
package app.browser;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

import android.webkit.WebView;

// Ready callback that waits for a WebView to commit a frame.
public final class WebReadyAction extends Lambda implements Function1 {
    public final SnapshotHandoff handoff;
    public final WebView webView;

    public WebReadyAction(SnapshotHandoff snapshotHandoff, WebView webView) {
        super(1);
        this.handoff = snapshotHandoff;
        this.webView = webView;
    }

    public final void forward(Function0<Unit> function0) {
        SnapshotHandoff.getWebReady(this.handoff).invoke(this.webView, function0);
    }

    @Override
    public Object invoke(Object obj) {
        forward((Function0) obj);
        return Unit.INSTANCE;
    }
}
