package app.browser;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.FunctionReferenceImpl;

import android.view.View;

// Method reference for dispatching window frame waits through the shared FrameWaiter.
public final class AfterWindowFrameRef extends FunctionReferenceImpl implements Function2 {
    /**
     * Binds to the afterWindowFrame method of the FrameWaiter passed as receiver, which the mask
     * constructor gives as the shared defaults instance.
     */
    public AfterWindowFrameRef(Object receiver) {
        super(2, receiver, SnapshotHandoff.FrameWaiter.class, "afterWindowFrame", "afterWindowFrame(Landroid/view/View;Lkotlin/jvm/functions/Function0;)V", 0);
    }

    public final void runAfterWindowFrame(View view, Function0<Unit> function0) {
        // The receiver field holds the FrameWaiter given to the constructor.
        SnapshotHandoff.FrameWaiter.dispatchWindowFrame((SnapshotHandoff.FrameWaiter) receiver, view, function0);
    }

    @Override
    public Unit invoke(Object p1, Object p2) {
        runAfterWindowFrame((View) p1, (Function0) p2);
        return Unit.INSTANCE;
    }
}
