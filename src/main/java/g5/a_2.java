package g5;

import java.util.concurrent.CancellationException;

/**
 * Abort signal tagged with its owner. j_2.a rethrows it for any other owner.
 */
public final class a_2 extends CancellationException {
    public final transient Object a;

    public a_2(Object owner) {
        super("Flow was aborted, no more elements needed");
        this.a = owner;
    }

    // Used for control flow only, so no stack trace is captured
    @Override
    public Throwable fillInStackTrace() {
        setStackTrace(new StackTraceElement[0]);
        return this;
    }
}
