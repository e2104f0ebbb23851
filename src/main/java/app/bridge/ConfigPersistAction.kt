package app.bridge

import app.auth.TokenStore

internal class ConfigPersistAction(
    private val ticket: Long,
    private val store: TokenStore,
) : () -> Unit {
    /**
     * Passes the captured ticket along with the store to SdkRuntime.
     */
    override fun invoke() = SdkRuntime.persistConfig(ticket, store)
}
