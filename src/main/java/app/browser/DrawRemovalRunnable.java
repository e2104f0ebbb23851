/*
 * Posted from DrawWaiter's first onDraw: it detaches the draw listener outside the draw pass, then
 * chains two animation-callback posts, so ready runs two animation ticks after the draw was seen.
 */
package app.browser;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import android.view.View;
import android.view.ViewTreeObserver;

public final class DrawRemovalRunnable implements Runnable {
    public final ViewTreeObserver observer;

    public final DrawWaiter waiter;

    public final View target;

    public final Function0<Unit> ready;

    public DrawRemovalRunnable(
        final ViewTreeObserver observer,
        final DrawWaiter waiter,
        final View target,
        final Function0<Unit> ready
    ) {
        super();
        this.observer = observer;
        this.waiter = waiter;
        this.target = target;
        this.ready = ready;
    }

    @Override
    public final void run() {
        // A dead observer throws IllegalStateException when a listener is removed, so removal only
        // happens while the captured observer is still alive.
        if (this.observer.isAlive()) {
            this.observer.removeOnDrawListener((ViewTreeObserver.OnDrawListener)this.waiter);
        }
        this.target.postOnAnimation((Runnable)new PostAnimationRunnable(this.target, this.ready));
    }
}
