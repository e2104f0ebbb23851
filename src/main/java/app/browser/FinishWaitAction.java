/*
 * Completion handed to a frame wait's ready function; it routes to SnapshotHandoff.finishWait with
 * the wait's shared flag and timeout holder.
 */
package app.browser;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref.ObjectRef;

// Captured completion action for a pending frame wait.
public final class FinishWaitAction extends Lambda implements Function0 {
    /**
     * Shared with the timeout runnable; whichever path runs first sets it, and the other then does
     * nothing.
     */
    public final BooleanRef finished;
    public final SnapshotHandoff handoff;
    public final ObjectRef<Runnable> timeout;
    /**
     * Generation at which the wait started; complete runs only if it still matches.
     */
    public final int localGeneration;
    public final Function0<Unit> complete;

    public FinishWaitAction(BooleanRef finished, SnapshotHandoff handoff, ObjectRef<Runnable> timeout, int localGeneration, Function0<Unit> complete) {
        super(0);
        this.finished = finished;
        this.handoff = handoff;
        this.timeout = timeout;
        this.localGeneration = localGeneration;
        this.complete = complete;
    }

    @Override
    public Object invoke() {
        doInvoke();
        return Unit.INSTANCE;
    }

    public final void doInvoke() {
        SnapshotHandoff.finishWaitFor(this.finished, this.handoff, this.timeout, this.localGeneration, this.complete);
    }
}
