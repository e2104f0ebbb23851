/*
 * Draw-listener fallback for frame waits: only the first draw counts, and removal plus the ready
 * chain are handed to a posted DrawRemovalRunnable, since a listener may not be removed from
 * inside onDraw.
 */
package app.browser;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import android.view.View;
import android.view.ViewTreeObserver;

public final class DrawWaiter
        implements ViewTreeObserver.OnDrawListener {
    public final View target;

    public final ViewTreeObserver observer;

    public final Function0<Unit> ready;

    /**
     * Set on the first draw so that further draws before removal do not start a second chain.
     */
    public boolean drawn;

    public DrawWaiter(
        final View target,
        final ViewTreeObserver observer,
        final Function0<Unit> ready
    ) {
        super();
        this.target = target;
        this.observer = observer;
        this.ready = ready;
    }

    @Override
    public void onDraw() {
        if (this.drawn) {
            return;
        }
        this.drawn = true;
        this.target.post((Runnable)new DrawRemovalRunnable(this.observer, this, this.target, this.ready));
    }
}
