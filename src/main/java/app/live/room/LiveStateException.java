/*
 * Pairs an integer code with a required message. getMessage returns the stored field, which holds
 * the same string passed to the IllegalStateException constructor.
 */
package app.live.room;

import kotlin.jvm.internal.Intrinsics;

public final class LiveStateException extends IllegalStateException {
    public final int code;
    public final String message;

    public LiveStateException(int code, String message) {
        super(message);
        // A null message is rejected right after the superclass constructor.
        Intrinsics.checkNotNullParameter(message, "message");
        this.code = code;
        this.message = message;
    }

    public final int getCode() {
        return this.code;
    }

    @Override
    public String getMessage() {
        return this.message;
    }
}
