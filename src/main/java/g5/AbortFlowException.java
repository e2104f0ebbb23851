package g5;

import java.util.concurrent.CancellationException;

/**
 * Abort signal tagged with its owner. FlowExceptionsKt.checkOwnership rethrows it for any other owner.
 */
public final class AbortFlowException extends CancellationException {
    /**
     * Compared by identity in checkOwnership. It is transient, so it is left out when the
     * exception is serialized.
     */
    public final transient Object owner;

    public AbortFlowException(Object owner) {
        super("Flow was aborted, no more elements needed");
        this.owner = owner;
    }

    // Used for control flow only, so no stack trace is captured
    @Override
    public Throwable fillInStackTrace() {
        setStackTrace(new StackTraceElement[0]);
        return this;
    }
}
