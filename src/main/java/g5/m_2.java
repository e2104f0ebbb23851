package g5;

import kotlinx.coroutines.internal.Symbol;

/**
 * Three distinct marker symbols, told apart by which instance is held.
 */
public final class m_2 {
    public static final Symbol a = new Symbol("NULL");
    public static final Symbol b = new Symbol("UNINITIALIZED");
    public static final Symbol c = new Symbol("DONE");
}
