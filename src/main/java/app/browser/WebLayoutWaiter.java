/*
 * One-shot layout listener for FrameWaiter.afterWebFrame. At the WebView's next layout it removes
 * itself and posts a visual-state callback, after which WebVisualStateWaiter waits for a window
 * frame.
 */
package app.browser;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import android.view.View;
import android.webkit.WebView;

public final class WebLayoutWaiter
        implements View.OnLayoutChangeListener {
    public final WebView target;

    public final Function0<Unit> ready;

    public WebLayoutWaiter(final WebView target, final Function0<Unit> ready) {
        super();
        this.target = target;
        this.ready = ready;
    }

    @Override
    public void onLayoutChange(
        final View view,
        final int left,
        final int top,
        final int right,
        final int bottom,
        final int oldLeft,
        final int oldTop,
        final int oldRight,
        final int oldBottom
    ) {
        // Removed before posting so that repeated layouts cannot post extra callbacks.
        view.removeOnLayoutChangeListener((View.OnLayoutChangeListener) this);
        this.target.postVisualStateCallback(0L, (WebView.VisualStateCallback) new WebVisualStateWaiter(this.target, this.ready));
    }
}
