package app.browser;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Ref;

/**
 * Runs {@code prepare} with a one-shot callback: the first result opens on true or rejects on
 * false; later results are ignored. Returns false when the rejection happened before
 * {@code prepare} returned.
 */
public final class PrepareGate {

    public static boolean runGuarded(
        Function1<? super Function1<? super Boolean, Unit>, Unit> prepare,
        Function0<Unit> open,
        Function0<Unit> reject
    ) {
        Ref.BooleanRef rejected = new Ref.BooleanRef();
        Ref.BooleanRef opened = new Ref.BooleanRef();
        prepare.invoke((Function1<Boolean, Unit>) allowed -> {
            // The opened flag makes the callback one-shot, so a second call with either value does
            // nothing.
            if (opened.element) return Unit.INSTANCE;
            opened.element = true;
            if (allowed) open.invoke();
            else {
                rejected.element = true;
                reject.invoke();
            }
            return Unit.INSTANCE;
        });
        // A callback that runs after prepare returns cannot change this result, so true covers
        // both opening and a still-pending decision.
        return !rejected.element;
    }
}
