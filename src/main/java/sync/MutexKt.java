/*
 * A factory that returns a MutexImpl, optionally already locked, together with two named marker
 * symbols.
 */
package sync;

import kotlinx.coroutines.internal.Symbol;

public final class MutexKt {
    public static final Symbol ALREADY_LOCKED_BY_OWNER = new Symbol("ALREADY_LOCKED_BY_OWNER");

    public static final Mutex Mutex(boolean locked) {
        return new MutexImpl(locked);
    }

    public static Mutex Mutex$default(boolean locked, int mask, Object ignored) {
        // Bit 1 means the caller left out the argument, so the mutex starts unlocked.
        if ((mask & 1) != 0) {
            locked = false;
        }
        return Mutex(locked);
    }

    public static final Symbol getNoOwner() {
        return NO_OWNER;
    }

    public static final Symbol NO_OWNER = new Symbol("NO_OWNER");
}
