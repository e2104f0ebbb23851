/*
 * One-shot layout listener for FrameWaiter.afterWindowFrame. After the view's next layout it
 * removes itself and registers the same frame wait used for a view that is already laid out, then
 * invalidates to force a frame.
 */
package app.browser;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

public final class ViewLayoutWaiter
        implements View.OnLayoutChangeListener {
    public final View target;

    public final Function0<Unit> ready;

    public ViewLayoutWaiter(final View target, final Function0<Unit> ready) {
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
        // Removed first so that later layouts do not register a second frame wait.
        view.removeOnLayoutChangeListener((View.OnLayoutChangeListener) this);
        // Commit callbacks need API 29 and a hardware-accelerated view; otherwise a DrawWaiter
        // watches for the first draw.
        if (Build.VERSION.SDK_INT >= 29 && this.target.isHardwareAccelerated()) {
            this.target.getViewTreeObserver().registerFrameCommitCallback((Runnable)new FrameCommitWaiter(this.target, this.ready));
        } else {
            final ViewTreeObserver viewTreeObserver = this.target.getViewTreeObserver();
            viewTreeObserver.addOnDrawListener((ViewTreeObserver.OnDrawListener)new DrawWaiter(this.target, viewTreeObserver, this.ready));
        }
        this.target.invalidate();
    }
}
