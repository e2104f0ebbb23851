/*
 * Rethrows the AbortFlowException unless its owner is this exact object.
 */
package g5;

public final class FlowExceptionsKt {
    public static final void checkOwnership(AbortFlowException exception, Object owner) {
        if (exception.owner != owner) {
            throw exception;
        }
    }
}
