package g5;

public final class j_2 {
    /**
     * Owners are compared by identity. An abort from any other owner is rethrown.
     */
    public static final void a(a_2 exception, Object owner) {
        if (exception.a != owner) {
            throw exception;
        }
    }
}
