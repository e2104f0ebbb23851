package app.browser;

import Q4.a_2;

import R4.l_2;

import app.chrome.O_2;
import app.chrome.T_2;

public final class BackPressHandler extends O_2 {
    public final a_2<Boolean> consumeBack;
    public final T_2 dispatcher;

    public BackPressHandler(T_2 dispatcher, a_2<Boolean> consume) {
        super(true);
        l_2.f(dispatcher, "dispatcher");
        l_2.f(consume, "consume");
        this.dispatcher = dispatcher;
        this.consumeBack = consume;
    }

    @Override
    public void handleOnBackPressed() {
        // A true result means the press was handled here and nothing else sees it.
        if (this.consumeBack.invoke().booleanValue()) {
            return;
        }
        // Let the next callback in the dispatcher handle this press.
        setEnabled(false);
        // The finally block re-enables this callback even if the next handler throws, so it is
        // never left switched off.
        try {
            this.dispatcher.j();
        } finally {
            setEnabled(true);
        }
    }
}
