/*
 * Frame-commit callback that posts ready to the view's queue instead of running it inside the
 * commit callback.
 */
package app.browser;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import android.view.View;

public final class FrameCommitWaiter implements Runnable {
    public final View target;

    public final Function0<Unit> ready;

    public FrameCommitWaiter(final View target, final Function0<Unit> ready) {
        super();
        this.target = target;
        this.ready = ready;
    }

    @Override
    public final void run() {
        this.target.post((Runnable)new PostedReadyRunnable(this.ready));
    }
}
