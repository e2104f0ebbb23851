/*
 * Last step of the draw-based frame wait: runs the ready callback when the posted animation
 * callback executes.
 */
package app.browser;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

public final class AnimationReadyRunnable implements Runnable {
    public final Function0<Unit> ready;

    public AnimationReadyRunnable(final Function0<Unit> ready) {
        super();
        this.ready = ready;
    }

    @Override
    public final void run() {
        this.ready.invoke();
    }
}
