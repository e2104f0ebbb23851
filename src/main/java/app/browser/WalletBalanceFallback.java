package app.browser;

import D4.i_2;

import com.zb.live.sdk.WalletBalance;

public final class WalletBalanceFallback {
    public static final WalletBalance asWalletBalance(Object obj) {
        // When this check gives a non-null result, a zero balance is returned instead of casting
        // obj.
        if (i_2.d(obj) != null) {
            return new WalletBalance(0L, 0L);
        }
        return (WalletBalance) obj;
    }
}
