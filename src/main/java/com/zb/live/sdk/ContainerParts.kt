package com.zb.live.sdk

import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentActivity
import app.bridge.SdkRuntime
import app.browser.ContainerPage
import app.browser.EmbedMode
import app.browser.EntryPolicy
import app.browser.HostSecondaryReturnPoint
import app.browser.KeyboardPolicy
import app.browser.PageLevelResolver
import app.browser.PrepareGate
import app.browser.ScreenCaptureProtection
import app.browser.ScreenCaptureUrlParser
import app.browser.SecondaryDialog
import app.browser.SnapshotHandoff
import app.chrome.ResourceIds
import app.chrome.SystemBarStyler
import app.errorpanel.ErrorPanel
import app.log.Logger
import com.zb.live.web.LiveGestureFrameLayout
import com.zb.live.web.LiveWebView
import runtime.LiveVersionInfo

/**
 * The container's parts around its web view: the error panel, back handling, secondary pages in
 * a [SecondaryDialog], screen-capture protection, the snapshot cover during room entry and the
 * system bars of the dialog window. [LiveContainerFragment] creates it with its views.
 */
internal class ContainerParts(
    private val fragment: LiveContainerFragment,
    private val root: LiveGestureFrameLayout,
    private val webView: LiveWebView,
    private val entryPage: ContainerPage,
    private val embedMode: EmbedMode,
    private val standalone: Boolean,
    private val dark: Boolean,
    close: () -> Unit,
) {
    /** The page the H5 last reported (live_pageRendered); the entry page until then. */
    private var currentPage = entryPage.page
    /**
     * False only until the first entry load; later loads are no longer the initial one.
     */
    private var initialLoadConsumed = false
    private var secure = false
    private var secondary: SecondaryDialog? = null
    private var returnPoint: HostSecondaryReturnPoint? = null
    private var roomHandoff: SnapshotHandoff? = null
    /**
     * roomHandoff belongs to this entry id; phases for another id do not touch it.
     */
    private var roomEntryId: String? = null

    /**
     * evaluateJavascript returns the JSON text "true", so any other result counts as not ready.
     */
    private val errorPanel = ErrorPanel(
        root, dark, { fragment.versionInfo ?: LiveVersionInfo() },
        { ready -> webView.evaluateJavascript(READY_SCRIPT) { ready(it == "true") } },
        { webView.reload() }, close,
        { visible -> Logger.info(TAG, "error panel visible=$visible") },
    )

    fun install() {
        val runtime = SdkRuntime
        // live_pageRendered: the page now shown, which decides the page level for back.
        runtime.onPageRendered = { page, _ -> currentPage = page }
        // live_setScreenCapturePage: the page (and whether a room shows) decides FLAG_SECURE.
        runtime.onScreenCapturePage = { page, roomVisible -> protect(page, roomVisible) }
        // live_prepareSecondary: present the secondary page; the answer says whether it shows.
        runtime.onPrepareSecondary = { page, accepted -> prepareSecondary(page, accepted) }
        // Room-entry phases from the page: the snapshot cover over the change.
        runtime.onRoomUpdate = { phase, entryId, ack -> onRoomUpdate(phase, entryId, ack) }
    }

    /** The first load of a top-tabs home leaves horizontal swipes to the SDK page, not the host's tabs. */
    fun onEntryLoad() {
        root.sdkControlsHostTabGestures = EntryPolicy.instance.isHomeWithTopTabs(initialLoadConsumed, embedMode, entryPage)
        // Set after the check, so only the first entry load counts as initial.
        initialLoadConsumed = true
    }

    // The web view's page callbacks, fed to the error panel by what each panel method does.
    fun onPageStarted(url: String?) {
        errorPanel.onPageStarted(url)
        onUrlChanged(url)
    }

    fun onPageFinished(url: String?) = errorPanel.onPageFinished(url)

    /** A main-frame load error shows the panel. */
    fun onLoadFailed(url: String?) = errorPanel.onLoadFailed(url)

    fun onUrlChanged(url: String?) {
        // A URL with no page name leaves the protection as it is; a URL change never reports a
        // visible room.
        ScreenCaptureUrlParser.instance.toPageName(url)?.let { protect(it, false) }
    }

    private fun protect(page: String, roomVisible: Boolean) {
        // FLAG_SECURE is set whenever the page is not accessible for capture.
        secure = !ScreenCaptureProtection.instance.isPageAccessible(page, roomVisible)
        fragment.activity?.window?.let(::applySecure)
        // The dialog has its own window, so it needs the flag as well.
        secondary?.window?.let(::applySecure)
    }

    private fun applySecure(window: Window) {
        if (secure) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    /** Back from the activity, the host (LiveSDK.handleBack) or the secondary dialog. */
    fun onBack(): Boolean {
        // A lifted secondary consumes every back: a null, 0 or -1 distance exits it, anything
        // below -1 steps back.
        if (secondary != null) {
            // Web history deeper than the return point is walked back first.
            if ((returnDistance() ?: 0) < -1) webView.goBack() else exitSecondary()
            return true
        }
        val level = PageLevelResolver.instance.resolveLevel(entryPage, currentPage, false, false)
        val keyboard = ViewCompat.getRootWindowInsets(root)?.isVisible(WindowInsetsCompat.Type.ime()) == true
        // Back is left to the caller when the keyboard policy refuses it or the web view has no
        // history.
        if (!KeyboardPolicy.instance.canNavigateBack(keyboard, embedMode, level) || !webView.canGoBack()) return false
        webView.goBack()
        return true
    }

    private fun prepareSecondary(page: String, accepted: (Boolean) -> Unit) {
        // A full-screen container shows secondary pages in place; one already lifted stays.
        if (standalone || secondary != null) return accepted(true)
        // Without an activity there is no window to host the dialog, so the page is refused.
        val activity = fragment.activity ?: return accepted(false)
        val handoff = handoff(activity.window)
        // When capture is denied or fails, the cover is released and the page learns the secondary
        // will not show.
        PrepareGate.runGuarded(
            // The window is captured for the cover first; a finishing host takes no dialog.
            { allow -> handoff.captureSnapshot { allow(!activity.isFinishing) } },
            { showSecondary(activity, handoff, page); accepted(true) },
            { handoff.release(); accepted(false) },
        )
    }

    private fun showSecondary(activity: FragmentActivity, handoff: SnapshotHandoff, page: String) {
        val history = webView.copyBackForwardList()
        // Records the history position and page, so exit can return to that same entry and page.
        returnPoint = HostSecondaryReturnPoint(history.currentIndex, history.currentItem?.url ?: "", currentPage)
        val content = FrameLayout(activity)
        val dialog = SecondaryDialog(activity, ResourceIds.defaultThemeResId) { onBack() }
        dialog.setContentView(content)
        // The dialog window gets the host's bar style and capture flag before it shows.
        SystemBarStyler.apply(dialog.window!!, dark)
        applySecure(dialog.window!!)
        // Set before the move, so a back from the dialog already takes the secondary branch of
        // onBack.
        secondary = dialog
        Logger.info(TAG, "secondary page $page over the host")
        // The cover keeps the host looking whole while the web view moves into the dialog.
        handoff.transitionFromWeb(webView, {
            // A view has only one parent: it must leave root before content can take it.
            root.removeView(webView)
            content.addView(webView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            dialog.show()
        }, { handoff.release() }, content)
    }

    private fun returnDistance(): Int? {
        val point = returnPoint ?: return null
        val history = webView.copyBackForwardList()
        // A stored index outside the current history means no URL is compared.
        val url = if (point.historyIndex in 0 until history.size) history.getItemAtIndex(point.historyIndex).url else null
        return point.distanceTo(history.currentIndex, url)
    }

    private fun exitSecondary() {
        val dialog = secondary ?: return
        // The host callback is told before the web view moves back, and again once it is back.
        SdkRuntime.containerCallback?.let(WillExitSecondaryListener)
        // Measured before any navigation; goBackOrForward below uses it.
        val distance = returnDistance()
        (webView.parent as? ViewGroup)?.removeView(webView)
        // With the gift layer at index 2, the web view goes in at 2 and the gift layer moves to 3,
        // above it; with no gift layer it is appended last.
        root.addView(webView, webIndex(), FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // Cleared before dismiss, so a back arriving meanwhile takes the primary path.
        secondary = null
        dialog.dismiss()
        // Zero means the page already stands at the return point; null means none was recorded.
        if (distance != null && distance != 0) webView.goBackOrForward(distance)
        // The page shown when the secondary was lifted becomes current again for back levels.
        returnPoint?.let { currentPage = it.page }
        returnPoint = null
        SdkRuntime.containerCallback?.let(DidExitSecondaryListener)
    }

    /** The web view's place in the layout: below the gift layer, the last child. */
    private fun webIndex() = (0 until root.childCount).firstOrNull { root.getChildAt(it).id == R.id.live_gift_container } ?: root.childCount

    private fun onRoomUpdate(phase: String, entryId: String, ack: (Boolean) -> Unit) {
        Logger.info("RoomDialogTransition", "phase=$phase entry=$entryId")
        // A handoff for another entry id counts as none for this phase.
        val current = roomHandoff?.takeIf { roomEntryId == entryId }
        when (phase) {
            // Before the page starts an entry: cover the window as it looks now.
            "prepare" -> newRoomHandoff(entryId).captureSnapshot { ack(true) }
            // The entry is submitted: once the cover is on screen the room may change beneath it.
            "submit" -> (current ?: newRoomHandoff(entryId)).changeContent(false) { ack(true) }
            // The page drew the new room: the cover goes after the web view's next frame.
            "painted" -> {
                // Painted with no matching handoff is refused.
                if (current == null) return ack(false)
                if (current.isContentChanging) current.resetWebTransition(webView) else current.dismissWebContent(webView)
                ack(true)
            }
            "cancel" -> {
                // Only a matching handoff is released; the ack says whether one existed.
                if (current != null) releaseRoomHandoff()
                ack(current != null)
            }
            else -> ack(false)
        }
    }

    private fun newRoomHandoff(entryId: String): SnapshotHandoff {
        // Only one room handoff lives at a time; the previous one is released first.
        releaseRoomHandoff()
        roomEntryId = entryId
        // Without an activity the window is null; the handoff is created anyway.
        return handoff(fragment.activity?.window).also { roomHandoff = it }
    }

    /** A handoff that captures [window] for the cover over this container's root. */
    private fun handoff(window: Window?) = SnapshotHandoff(root, null, null, null, window, null, 0x26, null)

    private fun releaseRoomHandoff() {
        roomHandoff?.release()
        roomHandoff = null
        roomEntryId = null
    }

    fun release() {
        // Room phases that arrive after release find no handler.
        SdkRuntime.onRoomUpdate = null
        releaseRoomHandoff()
        secondary?.dismiss()
        secondary = null
        errorPanel.dismiss()
        // The host window leaves without FLAG_SECURE once the container no longer decides capture.
        fragment.activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    private companion object {
        const val TAG = "ContainerParts"
        /** The page is ready once its bridge object answers events. */
        const val READY_SCRIPT = "!!(window.LiveBridge && window.LiveBridge.onNativeEvent)"
    }
}
