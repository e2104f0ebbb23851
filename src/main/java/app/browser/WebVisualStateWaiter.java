/*
 * Second stage of a WebView frame wait: once the visual-state callback completes, it waits through
 * the shared default waiter for a drawn or committed frame before ready runs.
 */
package app.browser;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import android.webkit.WebView;

public final class WebVisualStateWaiter extends WebView.VisualStateCallback {
    public final WebView target;

    public final Function0<Unit> ready;

    public WebVisualStateWaiter(final WebView target, final Function0<Unit> ready) {
        super();
        this.target = target;
        this.ready = ready;
    }

    @Override
    public void onComplete(final long requestId) {
        // The request id is not checked; any completion continues the wait.
        SnapshotHandoff.defaults.afterWindowFrame(this.target, this.ready);
    }
}
