package app.bridge

import app.auth.TokenStore
import com.zb.live.sdk.LiveConfig

internal class ConfigApplyAction(
    private val ticket: Long,
    private val config: LiveConfig,
    private val store: TokenStore,
) : () -> Unit {
    /**
     * Passes the captured ticket so SdkRuntime can match it against the current install.
     */
    override fun invoke() = SdkRuntime.applyConfig(ticket, config, store)
}
