package app.browser;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.FunctionReferenceImpl;

import android.webkit.WebView;

// Method reference for dispatching web frame waits through the shared FrameWaiter.
public final class AfterWebFrameRef extends FunctionReferenceImpl implements Function2 {
    /**
     * Binds to the afterWebFrame method of the FrameWaiter passed as receiver, the shared defaults
     * in the mask constructor.
     */
    public AfterWebFrameRef(Object receiver) {
        super(2, receiver, SnapshotHandoff.FrameWaiter.class, "afterWebFrame", "afterWebFrame(Landroid/webkit/WebView;Lkotlin/jvm/functions/Function0;)V", 0);
    }

    public final void runAfterWebFrame(WebView webView, Function0<Unit> function0) {
        // The receiver field holds the FrameWaiter given to the constructor.
        SnapshotHandoff.FrameWaiter.dispatchWebFrame((SnapshotHandoff.FrameWaiter) receiver, webView, function0);
    }

    @Override
    public Unit invoke(Object p1, Object p2) {
        runAfterWebFrame((WebView) p1, (Function0) p2);
        return Unit.INSTANCE;
    }
}
