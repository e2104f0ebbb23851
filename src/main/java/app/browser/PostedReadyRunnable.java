/*
 * Posted by FrameCommitWaiter; runs ready from the target view's message queue after the commit.
 */
package app.browser;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

public final class PostedReadyRunnable implements Runnable {
    public final Function0<Unit> ready;

    public PostedReadyRunnable(final Function0<Unit> ready) {
        super();
        this.ready = ready;
    }

    @Override
    public final void run() {
        this.ready.invoke();
    }
}
