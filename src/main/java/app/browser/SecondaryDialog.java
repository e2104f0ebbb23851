/*
 * Non-cancelable dialog whose back presses are all consumed and forwarded to the supplied
 * callback. The handler is enabled only between onStart and onStop.
 */
package app.browser;

import kotlin.Unit;

import kotlin.jvm.internal.Intrinsics;

import kotlin.jvm.functions.Function0;

import android.content.Context;

import androidx.activity.ComponentDialog;

public final class SecondaryDialog extends ComponentDialog {
    public final BackPressHandler backCallback;

    public SecondaryDialog(Context context, int themeResId, final Function0<Unit> onSdkBack) {
        super(context, themeResId);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(onSdkBack, "onSdkBack");
        BackPressHandler backPressHandler = new BackPressHandler(getOnBackPressedDispatcher(), new Function0<Boolean>() {
            @Override
            public final Boolean invoke() {
                onSdkBack.invoke();
                // Always true, so the press never falls through to other callbacks.
                return true;
            }
        });
        // Starts disabled so that no press is intercepted before the dialog has started.
        backPressHandler.setEnabled(false);
        this.backCallback = backPressHandler;
        // With cancelation off, the dialog's default back handling does not dismiss it.
        setCancelable(false);
        getOnBackPressedDispatcher().addCallback(backPressHandler);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Enabled only after super.onStart, and disabled in onStop before super.onStop runs.
        this.backCallback.setEnabled(true);
    }

    @Override
    public void onStop() {
        this.backCallback.setEnabled(false);
        super.onStop();
    }
}
