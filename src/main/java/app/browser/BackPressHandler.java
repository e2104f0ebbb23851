/*
 * Passes each back press first to a supplied function, which returns true if it handled the press.
 * If it returns false, the handler disables itself and re-dispatches the press, so the next
 * enabled callback in the dispatcher receives it.
 */
package app.browser;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;

public final class BackPressHandler extends OnBackPressedCallback {
    public final Function0<Boolean> consumeBack;
    public final OnBackPressedDispatcher dispatcher;

    public BackPressHandler(OnBackPressedDispatcher dispatcher, Function0<Boolean> consume) {
        super(true);
        Intrinsics.checkNotNullParameter(dispatcher, "dispatcher");
        Intrinsics.checkNotNullParameter(consume, "consume");
        this.dispatcher = dispatcher;
        this.consumeBack = consume;
    }

    @Override
    public void handleOnBackPressed() {
        if (this.consumeBack.invoke().booleanValue()) {
            return;
        }
        // Let the next callback in the dispatcher handle this press.
        setEnabled(false);
        try {
            this.dispatcher.onBackPressed();
        } finally {
            // Re-enabled in finally so later presses still reach this handler, even if a
            // downstream callback throws.
            setEnabled(true);
        }
    }
}
