/*
 * Installs a shared runtime once, then shows a live container either as a started activity or as a
 * fragment the host embeds. Every entry point that shows a container or reads the wallet first
 * checks that initialize has run. A null theme falls back to the theme the runtime already holds.
 * Activity launches are skipped quietly when a host activity is already present, while fragment
 * creation throws in that case. The wallet balance is fetched in the background on the runtime's
 * dispatcher and delivered to the callback on the main thread.
 */
package com.zb.live.sdk

import android.app.Activity
import android.content.Context
import androidx.fragment.app.Fragment
import app.bridge.NavigationMode
import app.bridge.SdkRuntime
import app.browser.ContainerPage
import app.browser.EmbedMode
import app.browser.SecondaryPresentation
import app.browser.walletBalanceOrZero
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.log.Logger
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException

object LiveSDK {
    private const val TAG = "LiveSDK"

    /**
     * Set to true only after SdkRuntime.initialize returns. close never resets it, so the flag
     * stays true after a container is closed.
     */
    @Volatile
    private var initialized = false

    /**
     * Compared with == against the next config to decide whether initialize can reuse the running
     * runtime.
     */
    @Volatile
    private var installedConfig: LiveConfig? = null

    @JvmStatic
    @JvmOverloads
    @Throws(
        KeyManagementException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
    )
    fun initialize(
        context: Context,
        config: LiveConfig,
        theme: LiveTheme = LiveTheme.LIGHT,
        callback: ((success: Boolean, errorMessage: String?) -> Unit)? = null,
    ) {
        // Both checks run before any state changes, so a blank appId or hostUid throws
        // IllegalArgumentException and leaves any earlier setup in place.
        require(!config.appId.isNullOrBlank()) { "LiveConfig.appId is required" }
        require(!config.hostUid.isNullOrBlank()) { "LiveConfig.hostUid is required" }
        // On a repeat call with an equal config and, say, a new dark theme, only the theme is
        // swapped and the router is refreshed. The callback still reports success.
        if (initialized && installedConfig == config) {
            SdkRuntime.setTheme(theme)
            SdkRuntime.refreshDomainRouter()
            notifyRuntimeReady(callback)
            Logger.info(TAG, "initialize reused existing runtime")
            return
        }
        // The application context is passed rather than the caller's context.
        SdkRuntime.initialize(context.applicationContext, config, theme)
        installedConfig = config
        initialized = true
        // The callback runs synchronously on the caller's thread with (true, null). Failures here
        // reach the caller as thrown exceptions rather than as a false result.
        notifyRuntimeReady(callback)
    }

    @JvmStatic
    @JvmOverloads
    fun open(activity: Activity, theme: LiveTheme? = null) {
        launch(activity, ContainerPage.HOME, theme, NavigationMode.HEADER_ENTRIES)
    }

    @JvmStatic
    @JvmOverloads
    fun openBottomTabs(activity: Activity, theme: LiveTheme? = null) {
        launch(activity, ContainerPage.HOME, theme, NavigationMode.BOTTOM_TABS)
    }

    @JvmStatic
    fun openRecharge(activity: Activity, theme: LiveTheme) {
        // The host command hook gets the first chance. If it returns true, the active embedded
        // runtime handled the recharge and no activity is started.
        val onHostCommand = SdkRuntime.onHostCommand
        if (onHostCommand != null && onHostCommand.invoke("recharge")) {
            Logger.info(TAG, "openRecharge reused active embedded runtime")
            return
        }
        launch(activity, ContainerPage.RECHARGE, theme, NavigationMode.HEADER_ENTRIES)
    }

    @JvmStatic
    @JvmOverloads
    fun createFragment(theme: LiveTheme? = null): Fragment = createFragment(theme, ContainerPage.HOME)

    @JvmStatic
    fun createFragment(embedMode: EmbedMode): Fragment = createFragment(null, ContainerPage.HOME, embedMode)

    @JvmStatic
    fun createFragment(theme: LiveTheme?, embedMode: EmbedMode): Fragment =
        createFragment(theme, ContainerPage.HOME, embedMode)

    @JvmStatic
    fun createFragment(page: ContainerPage): Fragment = createFragment(null, page)

    @JvmStatic
    fun createFragment(page: ContainerPage, embedMode: EmbedMode): Fragment =
        createFragment(null, page, embedMode)

    /**
     * Overloads that give no embed mode end up here, so they default to BOTTOM_TABS.
     */
    @JvmStatic
    fun createFragment(theme: LiveTheme?, page: ContainerPage): Fragment =
        createFragment(theme, page, EmbedMode.BOTTOM_TABS)

    @JvmStatic
    fun createFragment(theme: LiveTheme?, page: ContainerPage, embedMode: EmbedMode): Fragment =
        createFragment(theme, page, embedMode, SecondaryPresentation.AUTOMATIC)

    @JvmStatic
    fun createFragment(
        theme: LiveTheme?,
        page: ContainerPage,
        embedMode: EmbedMode,
        secondaryPresentation: SecondaryPresentation,
    ): Fragment {
        check(initialized) { "Call LiveSDK.initialize() before createFragment()" }
        // This fails fast before a fragment is built. claimOwner below is the check that actually
        // registers ownership.
        check(!SdkRuntime.hasHostActivity()) { "Live container already active; call LiveSDK.close() or destroy the embed first" }
        val resolvedTheme = theme ?: SdkRuntime.requireTheme()
        val fragment = LiveContainerFragment.create(
            resolvedTheme,
            false,
            page,
            embedMode = embedMode,
            secondaryPresentation = secondaryPresentation,
        )
        // If another owner holds the runtime, this throws and the built fragment is never returned
        // to the caller.
        check(SdkRuntime.claimOwner(fragment)) { "Live container already active; call LiveSDK.close() or destroy the embed first" }
        return fragment
    }

    @JvmStatic
    fun handleBack(): Boolean {
        // Returns false before initialization, so the host handles the back press itself.
        if (!initialized) return false
        return SdkRuntime.handleBack()
    }

    @JvmStatic
    fun close() {
        SdkRuntime.close()
    }

    @JvmStatic
    fun isInitialized(): Boolean = initialized

    @JvmStatic
    fun isAuthReady(): Boolean = true

    @JvmStatic
    fun setContainerCallback(callback: LiveContainerCallback) {
        SdkRuntime.containerCallback = callback
    }

    @JvmStatic
    fun isFileUploadAvailable(): Boolean = initialized

    @JvmStatic
    fun isR2Configured(): Boolean = isFileUploadAvailable()

    @JvmStatic
    fun isS3Configured(): Boolean = isFileUploadAvailable()

    @JvmStatic
    fun getWalletBalance(callback: WalletBalanceCallback) {
        check(initialized) { "Call LiveSDK.initialize() before getWalletBalance()" }
        val dispatcher = SdkRuntime.dispatcher
        // Fetch in the background, then deliver the result on the main thread.
        dispatcher.launch(Dispatchers.IO) {
            // runCatching captures failures from requireAuth as well as from the fetch itself.
            val result = runCatching { SdkRuntime.requireAuth().fetchWalletBalance() }
            result.exceptionOrNull()?.let { error ->
                Logger.error(TAG, "getWalletBalance failed", error)
            }
            withContext(Dispatchers.Main) {
                // A failed fetch gets code -1, its message and no balance.
                val error = result.exceptionOrNull()
                if (error != null) callback.onResult(-1, error.message ?: "wallet balance failed", null)
                else callback.onResult(0, "ok", walletBalanceOrZero(result))
            }
        }
    }

    private fun launch(activity: Activity, page: ContainerPage, theme: LiveTheme?, mode: NavigationMode) {
        check(initialized) { "Call LiveSDK.initialize() before open()" }
        // Unlike createFragment, a second open is logged and ignored rather than thrown.
        if (SdkRuntime.hasHostActivity()) {
            Logger.warn(TAG, "open ignored: container already active")
            return
        }
        val resolvedTheme = theme ?: SdkRuntime.requireTheme()
        activity.startActivity(LiveContainerActivity.createIntent(activity, resolvedTheme, page, mode))
    }

    /**
     * Returns null when no callback was given.
     */
    private fun notifyRuntimeReady(callback: ((success: Boolean, errorMessage: String?) -> Unit)?): Unit? =
        callback?.invoke(true, null)
}
