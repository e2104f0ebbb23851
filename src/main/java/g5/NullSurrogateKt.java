/*
 * Holds three shared Symbol markers, each a single instance created once at class load.
 */
package g5;

import kotlinx.coroutines.internal.Symbol;

public final class NullSurrogateKt {
    public static final Symbol NULL = new Symbol("NULL");
    public static final Symbol UNINITIALIZED = new Symbol("UNINITIALIZED");
    public static final Symbol DONE = new Symbol("DONE");
}
