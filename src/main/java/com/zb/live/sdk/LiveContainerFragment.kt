package com.zb.live.sdk

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import app.bridge.BridgeDispatcher
import app.bridge.NavigationMode
import app.bridge.SdkRuntime
import app.browser.ContainerPage
import app.browser.EmbedMode
import app.browser.SecondaryPresentation
import app.live.room.LiveRoomCoordinator
import app.log.Logger
import app.player.PlayerController
import com.zb.live.sdk.feed.LiveFeedController
import com.zb.live.sdk.feed.LiveFeedPager
import com.zb.live.web.LiveBridge
import com.zb.live.web.LiveGestureFrameLayout
import com.zb.live.web.LiveWebView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import runtime.LiveVersionInfo

/**
 * The live container: the H5 page in [LiveWebView] over the native room feed, the video and the
 * gift layers. [LiveContainerActivity] hosts it full screen; a host app embeds it through
 * [LiveSDK.createFragment].
 */
class LiveContainerFragment : Fragment() {
    internal lateinit var webView: LiveWebView
    internal lateinit var bridge: LiveBridge
    /** The last recommend load sent to the page, sent again when the page (re)loads. */
    internal var latestRecommendLoadEvent: Pair<String, Map<String, Any?>>? = null
    /** The loaded entry's version (from the manifest.json beside it); null until loaded. */
    internal var versionInfo: LiveVersionInfo? = null
    /**
     * Each resolve started in onViewCreated takes the incremented value as its own.
     */
    internal var entryGeneration = 0
    /**
     * Main-thread scope, cancelled in onDestroy rather than onDestroyView, so it outlives a view.
     */
    internal val scope = MainScope()
    private var entry: String? = null
    private lateinit var gestureFrame: LiveGestureFrameLayout
    private lateinit var pager: LiveFeedPager
    private var feedController: LiveFeedController? = null
    /** Error panel, back, secondary pages, screen-capture protection and the room-entry cover. */
    private var parts: ContainerParts? = null

    /**
     * Read from the arguments on every use; create() always sets it.
     */
    private val standalone get() = requireArguments().getBoolean(ARG_STANDALONE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An embed was claimed by LiveSDK.createFragment already; the full-screen container claims here.
        SdkRuntime.claimOwner(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.live_container_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The layout root must be a LiveGestureFrameLayout, or the cast fails.
        gestureFrame = view as LiveGestureFrameLayout
        pager = view.findViewById<LiveFeedPager>(R.id.live_feed_pager)!!
        webView = view.findViewById<LiveWebView>(R.id.live_web_view)!!
        // The bridge reads versionInfo on each call, so it sees the version once the entry is
        // loaded.
        bridge = LiveBridge(webView, BridgeDispatcher(SdkRuntime)) { versionInfo }
        webView.attachNativeBridge(bridge)
        webView.webViewClient = PageClient()
        gestureFrame.pagerView = pager
        gestureFrame.interceptVerticalForPager = true
        // A failed attach is only logged; the rest of the setup goes on.
        if (!SdkRuntime.attachContainer(requireActivity(), view.findViewById<ViewGroup>(R.id.live_video_container)!!, view.findViewById<ViewGroup>(R.id.live_gift_container))) {
            Logger.warn(TAG, "container not attached: another host activity is active")
        }
        // Runtime events reach the page through this bridge until onDestroyView clears it.
        SdkRuntime.setBridgeEmitter(bridge::emitEvent)
        createFeed()
        installRuntimeHooks()
        val args = requireArguments()
        parts = ContainerParts(
            this, gestureFrame, webView, ContainerPage.valueOf(args.getString(ARG_PAGE)!!),
            EmbedMode.valueOf(args.getString(ARG_EMBED_MODE)!!), standalone, args.getString(ARG_THEME) == LiveTheme.DARK.name, ::closeContainer,
        ).also { it.install() }
        // The generation is captured before the IO launch.
        val generation = ++entryGeneration
        // Application context, so the IO work holds no Activity.
        val context = requireContext().applicationContext
        scope.launch(Dispatchers.IO) {
            // A failure is only logged; nothing is shown from here.
            runCatching { resolveAndLoadEntry(context, this@LiveContainerFragment, generation) }
                .onFailure { Logger.error(TAG, "entry resolve failed", it) }
        }
    }

    private fun createFeed() {
        val player = PlayerController(SdkRuntime.requireRtc())
        val controller = LiveFeedController(pager, player, true)
        controller.bindPagerCallbacks()
        controller.onRoomsLoaded = RoomsLoadedListener(controller, this)
        controller.onRoomsAppended = RoomsAppendedListener(controller, this)
        val coordinator = LiveRoomCoordinator(controller, player)
        controller.containerModeProvider = ConfigSupplier(coordinator)
        // A settled page moves the coordinator to that room; the second argument is not used.
        controller.onNativeRoomSettled = { room, _ -> coordinator.onPagerSettled(room) }
        coordinator.onSeamlessChanged = FeedFlagUpdater(controller)
        coordinator.onExitToFeed = OpenFeedPageAction(this)
        SdkRuntime.room = coordinator
        feedController = controller
        // The recommend feed loads as soon as the feed exists.
        controller.restoreRecommendNow()
    }

    /**
     * The runtime's hooks, wired by what each carries. The bridge calls them on the main thread.
     */
    private fun installRuntimeHooks() {
        val runtime = SdkRuntime
        // live_setFeedVisible: the native feed shows under the page, and takes vertical swipes.
        runtime.onFeedVisible = { visible ->
            pager.visibility = if (visible) View.VISIBLE else View.INVISIBLE
            gestureFrame.interceptVerticalForPager = visible
        }
        // live_setPanelOpen: an open panel keeps touches in the page and swipes off the pager.
        runtime.onPanelOpen = { open ->
            gestureFrame.panelBlocksPager = open
            webView.panelBlocksPassThrough = open
        }
        // live_setHorizontalGestureLock: the SDK claims horizontal swipes from the host.
        runtime.onHorizontalGestureLock = { locked -> gestureFrame.setSdkOwnsHorizontalGesture(locked) }
        // live_feed_refresh: reload the recommend feed.
        runtime.onFeedRefresh = { feedController?.restoreRecommendNow() }
        // Requests routed to the container: "back" (LiveSDK.handleBack) and a page such as
        // "recharge" (LiveSDK.openRecharge), which the container shows itself.
        runtime.onHostCommand = { command -> if (command == "back") onSdkBack() else showPage(command) }
        // finishHost (LiveSDK.close, app_close): closing goes through the container.
        runtime.onBack = { closeContainer() }
        // Foreground means resumed; a paused container reports false.
        runtime.isForeground = { isResumed }
        // live_requestHostTabSwitch: the host owns its tabs.
        runtime.onHostTabSwitch = { direction -> runtime.containerCallback?.onRequestHostTabSwitch(direction) }
        // ContainerParts installs onPageRendered (live_pageRendered), onScreenCapturePage
        // (live_setScreenCapturePage), onPrepareSecondary (live_prepareSecondary) and onRoomUpdate
        // (room-entry phases).
    }

    /** Loads [entry] on [ContainerPage] of the arguments; called by [resolveEntryCoroutine]. */
    internal fun loadEntry(entry: String) {
        // Kept so that showPage can build URLs for other pages of the same entry.
        this.entry = entry
        // Runs before loadUrl, so the first-load check sees this load as the initial one.
        parts?.onEntryLoad()
        webView.loadUrl(entryUrl(entry, ContainerPage.valueOf(requireArguments().getString(ARG_PAGE)!!)))
    }

    /** The entry with the container's theme and navigation as query, and the page as hash route. */
    private fun entryUrl(entry: String, page: ContainerPage): String {
        // For entry E, theme DARK, HEADER_ENTRIES, embed BOTTOM_TABS and page p:
        // E?theme=dark&navigation=header_entries&embed=bottom_tabs#/p; standalone gives
        // embed=none.
        val args = requireArguments()
        return Uri.parse(entry).buildUpon()
            .appendQueryParameter("theme", args.getString(ARG_THEME)!!.lowercase())
            .appendQueryParameter("navigation", args.getString(ARG_NAVIGATION)!!.lowercase())
            .appendQueryParameter("embed", if (standalone) "none" else args.getString(ARG_EMBED_MODE)!!.lowercase())
            .encodedFragment("/" + page.page)
            .build().toString()
    }

    private fun showPage(command: String): Boolean {
        // Before any entry has loaded there is no base URL, so the request is refused.
        val loaded = entry ?: return false
        // Only a command naming a ContainerPage's page opens; any other returns false.
        val page = ContainerPage.values().firstOrNull { it.page == command } ?: return false
        webView.loadUrl(entryUrl(loaded, page))
        return true
    }

    /** Shows the native feed again (the coordinator left the room), resumes its centre room and resends its last load. */
    internal fun openFeedPage() {
        pager.visibility = View.VISIBLE
        feedController?.resumeVisibleRoom()
        // The page gets its last recommend load again.
        latestRecommendLoadEvent?.let { (event, data) -> bridge.emitEvent(event, data) }
    }

    /** Back from the host: true when the container consumed it. */
    internal fun onSdkBack(): Boolean = parts?.onBack() == true

    private fun closeContainer() {
        // A detached fragment has nothing to close.
        val host = activity ?: return
        // Full screen finishes the activity; an embed removes itself, even after the host saved
        // its state.
        if (host is LiveContainerActivity) host.finish()
        else parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
    }

    private fun onPageReady() {
        scope.launch {
            val session = withContext(Dispatchers.IO) {
                runCatching {
                    // The token is refreshed before the session JSON is built.
                    SdkRuntime.requireAuth().ensureValidAccessToken()
                    SdkRuntime.requireAuth().buildSessionJson()
                }.onFailure { Logger.error(TAG, "session for the page failed", it) }.getOrNull()
            }
            // A failed session or a destroyed view skips the injection.
            if (session == null || view == null) return@launch
            injectSessionScript(session, this@LiveContainerFragment)
            // Resent after the session, so the page has both.
            latestRecommendLoadEvent?.let { (event, data) -> bridge.emitEvent(event, data) }
        }
    }

    private inner class PageClient : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String) {
            parts?.onPageFinished(url)
            // about:blank is not the entry, so it never counts as a ready page.
            if (url != "about:blank") onPageReady()
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            parts?.onPageStarted(url)
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Subresource errors are ignored; only main-frame failures reach the error panel.
            if (request.isForMainFrame) parts?.onLoadFailed(request.url.toString())
        }

        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
            if (request.isForMainFrame) parts?.onLoadFailed(request.url.toString())
        }

        override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
            // History changes inside the page, such as hash routes, update the capture protection
            // too.
            parts?.onUrlChanged(url)
        }
    }

    override fun onDestroyView() {
        val runtime = SdkRuntime
        // The emitter goes first, so no event reaches a web view being released.
        runtime.setBridgeEmitter(null)
        parts?.release()
        parts = null
        activity?.let { runtime.detachActivity(it) }
        feedController?.release()
        feedController = null
        // Released last, after everything that could call into it.
        webView.releaseWebView()
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Stops a pending entry resolve or session injection.
        scope.cancel()
        // Releases the ownership claimed in onCreate.
        SdkRuntime.releaseOwner(this)
        super.onDestroy()
    }

    companion object {
        private const val TAG = "LiveContainerFragment"
        private const val ARG_THEME = "theme"
        private const val ARG_STANDALONE = "standalone"
        private const val ARG_PAGE = "page"
        private const val ARG_EMBED_MODE = "embedMode"
        private const val ARG_SECONDARY = "secondaryPresentation"
        private const val ARG_NAVIGATION = "navigationMode"

        /** [standalone] is true in [LiveContainerActivity] and false for a host's embed. */
        fun create(
            theme: LiveTheme,
            standalone: Boolean,
            page: ContainerPage,
            embedMode: EmbedMode = EmbedMode.BOTTOM_TABS,
            secondaryPresentation: SecondaryPresentation = SecondaryPresentation.AUTOMATIC,
            navigationMode: NavigationMode = NavigationMode.HEADER_ENTRIES,
        ): LiveContainerFragment = LiveContainerFragment().apply {
            // Every value travels as an enum name and is read back with valueOf.
            arguments = Bundle().apply {
                putString(ARG_THEME, theme.name)
                putBoolean(ARG_STANDALONE, standalone)
                putString(ARG_PAGE, page.name)
                putString(ARG_EMBED_MODE, embedMode.name)
                putString(ARG_SECONDARY, secondaryPresentation.name)
                putString(ARG_NAVIGATION, navigationMode.name)
            }
        }
    }
}
