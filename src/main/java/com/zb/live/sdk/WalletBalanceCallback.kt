package com.zb.live.sdk

/** Result of [LiveSDK.getWalletBalance], delivered on the main thread. */
fun interface WalletBalanceCallback {
    /**
     * balance is nullable, so callers must handle a result that has none.
     */
    fun onResult(code: Int, message: String, balance: WalletBalance?)
}
