package app.live.room;

import runtime.Intrinsics;

/**
 * Carries a numeric code alongside the message, and getMessage returns the stored message.
 */
public final class LiveStateException extends IllegalStateException {
    public final int code;
    public final String message;

    public LiveStateException(int code, String message) {
        // A null message is rejected before reaching the superclass constructor.
        Intrinsics.checkNotNullParameter(message, "message");
        super(message);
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
