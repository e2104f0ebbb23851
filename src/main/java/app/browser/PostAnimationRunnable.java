/*
 * Middle step of the draw-based wait: it defers one more animation tick by posting
 * AnimationReadyRunnable, which then runs ready.
 */
package app.browser;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import android.view.View;

public final class PostAnimationRunnable implements Runnable {
    public final View target;

    public final Function0<Unit> ready;

    public PostAnimationRunnable(final View target, final Function0<Unit> ready) {
        super();
        this.target = target;
        this.ready = ready;
    }

    @Override
    public final void run() {
        this.target.postOnAnimation((Runnable)new AnimationReadyRunnable(this.ready));
    }
}
