package app.browser

import com.zb.live.sdk.WalletBalance

/** LiveSDK's name for [WalletBalanceFallback]: passes it the fetched balance, or the failure. */
internal fun walletBalanceOrZero(result: Result<WalletBalance>): WalletBalance? =
    WalletBalanceFallback.asWalletBalance(result.fold({ it }, { it }))
