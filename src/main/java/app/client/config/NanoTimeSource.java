/*
 * Wraps System.nanoTime as a Kotlin no-argument function, so Deadline can read the clock through a
 * replaceable Function0; INSTANCE is the shared default.
 */
package app.client.config;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.FunctionReferenceImpl;

public final class NanoTimeSource extends FunctionReferenceImpl implements Function0 {

    public static final NanoTimeSource INSTANCE = new NanoTimeSource();

    public NanoTimeSource() {

        super(0, System.class, "nanoTime", "nanoTime()J", 0);

    }

    @Override // kotlin.jvm.functions.Function0
    public final Long invoke() {

        return Long.valueOf(System.nanoTime());

    }

}
