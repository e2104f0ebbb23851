package app.browser;

import D4.q_2;

import R4.l_2;

import Q4.a_2;

import android.content.Context;

import app.chrome.y_2;

public final class SecondaryDialog extends y_2 {
    public final BackPressHandler backCallback;

    public SecondaryDialog(Context context, int i, final a_2<q_2> onSdkBack) {
        super(context, i);
        l_2.f(context, "context");
        l_2.f(onSdkBack, "onSdkBack");
        // The callback always returns true, so back presses go to onSdkBack and never close the
        // dialog.
        BackPressHandler backPressHandler = new BackPressHandler(getOnBackPressedDispatcher(), new a_2<Boolean>() {
            @Override
            public final Boolean invoke() {
                onSdkBack.invoke();
                return true;
            }
        });
        // It starts disabled and is enabled only between onStart and onStop, so hidden dialogs do
        // not take back presses.
        backPressHandler.setEnabled(false);
        this.backCallback = backPressHandler;
        setCancelable(false);
        getOnBackPressedDispatcher().f(backPressHandler);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.backCallback.setEnabled(true);
    }

    @Override
    public void onStop() {
        this.backCallback.setEnabled(false);
        super.onStop();
    }
}
