/*
 * Turns a result that may hold a Throwable into a WalletBalance, giving zero balances when it is a
 * failure.
 */
package app.browser;

import com.zb.live.sdk.WalletBalance;

public final class WalletBalanceFallback {
    public static final WalletBalance asWalletBalance(Object obj) {
        if (obj instanceof Throwable) {
            return new WalletBalance(0L, 0L);
        }
        return (WalletBalance) obj;
    }
}
