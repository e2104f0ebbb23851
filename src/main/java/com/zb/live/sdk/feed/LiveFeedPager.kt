/*
 * A vertical pager that moves through a list of live rooms using three stacked covers for the
 * previous, current and next room, positioned by translationY. Touch moves change dragOffset,
 * which placeCovers turns into cover translations. On release, settleAfterDrag animates to a whole
 * page, and shiftForward or shiftBackward then rotates the cover array so that slot 1 always shows
 * currentIndex. updateCovers works out each cover's preview, access and loading state from
 * host-supplied callbacks, and runs after any change of rooms, index, drag state or pending
 * request. The listener receives page selection, scroll phases ("drag", "settle", "idle"),
 * preload, pull-refresh, drag and tap events.
 */
package com.zb.live.sdk.feed

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import app.feed.AccessRules
import app.feed.CoverView
import app.feed.CoverWaitStyle
import app.feed.LiveFeedRoom
import app.feed.NativeDiagnostics
import app.feed.SettleGate
import app.feed.StatusPolicy
import kotlin.math.abs
import kotlin.math.min

internal class LiveFeedPager(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /**
     * dragOffset passed to onPageScrolled is negative while the next room slides up into view and
     * positive while the previous room slides down.
     */
    interface PagerListener { fun onPageSelected(index: Int, room: LiveFeedRoom); fun onPageScrolled(index: Int, dragOffset: Float, pageHeight: Int, phase: String); fun onPreload(room: LiveFeedRoom, direction: Int); fun onPullRefresh(); fun onDraggingChanged(dragging: Boolean); fun onRoomTap(room: LiveFeedRoom) }
    var listener: PagerListener? = null
    /**
     * Queried with the slot-1 room id; only a true result counts as ready, so an unset callback
     * means not ready.
     */
    var centerStreamReady: ((String) -> Boolean)? = null
    var neighborVideoReady: ((String) -> Boolean)? = null
    /**
     * updateCovers uses only whether this returns non-null, treated as the ticket mask showing,
     * whatever the Boolean value is.
     */
    var ticketVideoMaskState: ((String) -> Boolean?)? = null
    /**
     * When unset, updateCovers treats the guard as required.
     */
    var appLiveAccessGuardRequired: (() -> Boolean)? = null
    /**
     * Only a non-null result is used, read as the room's access state being known.
     */
    var roomLiveAccessState: ((String) -> Boolean?)? = null
    var scrollEnabled = true
    var pullRefreshEnabled = true
    /**
     * Passed to CoverView.bind, so covers pick up a new style when they are next bound;
     * setCoverWaitStyle itself only refreshes their state.
     */
    private var coverWaitStyle = CoverWaitStyle.BLANK_LOADING
    private var keepCoversVisible = false
    // Slots: 0 = previous room, 1 = current room, 2 = next room.
    private val covers = arrayOf(CoverView(context), CoverView(context), CoverView(context))
    // Last logged preview state per slot (0 hidden, 1 shown); -1 until first update.
    private val coverStates = intArrayOf(-1, -1, -1)
    /**
     * Pixel distance a finger must travel before a gesture counts as a drag rather than a tap.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * A token is opened for each animation and the gate is reset by cancelAnimation; its accept
     * result decides whether an animation's end block runs.
     */
    private val gate = SettleGate()
    private var rooms: List<LiveFeedRoom> = emptyList()
    private var currentIndex = 0
    /**
     * Shared vertical shift of all three covers: 0 at rest, -pageHeight with the next room fully
     * shown, +pageHeight with the previous room shown.
     */
    private var dragOffset = 0f
    private var dragging = false
    private var pageHeight = 0
    /**
     * 1 when the finger moves up (toward the next room), -1 when it moves down, 0 before any move
     * in the gesture.
     */
    private var pendingDirection = 0
    private var preloadRequested = false
    private var downX = 0f
    private var downY = 0f
    /**
     * onTouchEvent uses this for per-event deltas, while downX and downY serve the slop and tap
     * checks.
     */
    private var lastY = 0f
    /**
     * Pull-down distance accumulated on the first page, from 0 to 128; a release at 64 or more
     * triggers pull-refresh.
     */
    private var overscroll = 0f
    private var animator: ValueAnimator? = null
    /**
     * A request for the center room that shows entitlement loading; updateCovers drops it once the
     * center room changes.
     */
    private var pendingRoomId = ""
    private var pendingRequestId = ""

    /**
     * Covers are full size and stacked; clipping keeps translated neighbors from drawing outside
     * this view.
     */
    init { clipChildren = true; covers.forEach { addView(it, LayoutParams(-1, -1)) } }

    fun setCoverWaitStyle(style: CoverWaitStyle) {
        if (coverWaitStyle == style) return
        coverWaitStyle = style
        updateCovers()
    }

    fun setKeepCoversVisible(visible: Boolean) {
        if (keepCoversVisible == visible) return
        keepCoversVisible = visible
        // The flag is sent to NativeDiagnostics before the covers are refreshed.
        NativeDiagnostics.setKeepVisible(visible)
        updateCovers()
    }

    /**
     * Resets all gesture, animation and pending state and clamps the index, so 5 rooms with index
     * 9 gives 4. An empty list gives index 0, and all covers bind null and become invisible.
     */
    fun setRooms(rooms: List<LiveFeedRoom>, index: Int) {
        cancelAnimation()
        this.rooms = rooms
        pendingRoomId = ""
        pendingRequestId = ""
        currentIndex = if (rooms.isEmpty()) 0 else index.coerceIn(0, rooms.lastIndex)
        dragOffset = 0f
        overscroll = 0f
        dragging = false
        pendingDirection = 0
        preloadRequested = false
        // Covers are bound before updateCovers reads their rooms by slot.
        reloadCovers()
        updateCovers()
        reportIdle()
        requestLayout()
    }

    fun appendRooms(added: List<LiveFeedRoom>) {
        if (added.isEmpty()) return
        // Builds a new list, so the caller's lists are never changed.
        rooms = rooms + added
        // Appended rooms can only change the next slot, since currentIndex and earlier entries
        // stay the same, and the center slot when the list was empty.
        if (rooms.size == added.size) bindCover(1, currentIndex)
        bindCover(2, currentIndex + 1)
        updateCovers()
    }

    /**
     * Adjacent targets reuse a shift, so the cover already bound to the target keeps its video
     * view. Other targets, including the current page, rebind all three slots. No onPageSelected
     * is sent from here.
     */
    fun jumpToPage(index: Int) {
        if (rooms.isEmpty()) return
        cancelAnimation()
        val target = index.coerceIn(0, rooms.lastIndex)
        dragOffset = 0f
        overscroll = 0f
        dragging = false
        pendingDirection = 0
        preloadRequested = false
        when (target - currentIndex) {
            -1 -> shiftBackward()
            1 -> shiftForward()
            else -> {
                currentIndex = target
                reloadCovers()
            }
        }
        // With dragOffset already 0, placeCovers snaps the covers back to rest.
        refresh()
        placeCovers()
        reportIdle()
    }

    /**
     * Only one-page moves animate: with pageHeight 2000 and target currentIndex+1, the offset runs
     * from 0 to -2000 before the shift. Other moves jump directly.
     */
    fun selectPage(index: Int, animated: Boolean) {
        if (rooms.isEmpty()) return
        val target = index.coerceIn(0, rooms.lastIndex)
        if (target == currentIndex) return
        cancelAnimation()
        val delta = target - currentIndex
        if (animated && abs(delta) == 1) {
            val forward = delta > 0
            val destination = if (forward) -pageHeight.toFloat() else pageHeight.toFloat()
            animateTo(destination, "settle") {
                if (forward) shiftForward() else shiftBackward()
                dragOffset = 0f
                placeCovers()
                updateCovers()
                rooms.getOrNull(currentIndex)?.let { listener?.onPageSelected(currentIndex, it) }
                reportIdle()
            }
        } else {
            // jumpToPage never notifies, so selection is reported here.
            jumpToPage(target)
            rooms.getOrNull(currentIndex)?.let { listener?.onPageSelected(currentIndex, it) }
        }
    }

    /**
     * Ignored unless the same room id already sits at that index; all three slots are rebound even
     * when the index is not visible.
     */
    fun replaceRoom(index: Int, room: LiveFeedRoom) {
        if (index !in rooms.indices || rooms[index].roomId != room.roomId) return
        rooms = rooms.toMutableList().also { it[index] = room }
        reloadCovers()
        updateCovers()
    }

    /**
     * Applies only to the room currently in slot 1. A clear only takes effect for the exact room
     * and request pair stored, and mismatched clears return without refreshing.
     */
    fun setPendingRequest(roomId: String, requestId: String, pending: Boolean) {
        if (roomId.isBlank() || requestId.isBlank()) return
        if (getRoomAt(1)?.roomId != roomId) return
        if (pending) {
            pendingRoomId = roomId
            pendingRequestId = requestId
        } else if (pendingRoomId == roomId && pendingRequestId == requestId) {
            pendingRoomId = ""
            pendingRequestId = ""
        } else {
            return
        }
        updateCovers()
    }

    /**
     * position is a slot 0..2, not a room index; this throws outside that range, while
     * textureViewAt returns null. Rotation moves views between slots on each shift.
     */
    fun getVideoView(position: Int): TextureView = covers[position].videoView
    fun textureViewAt(position: Int): TextureView? = covers.getOrNull(position)?.videoView
    /**
     * Searches only the three bound covers, so rooms outside the window give null.
     */
    fun findVideoView(roomId: String): TextureView? = covers.firstOrNull { it.boundRoomId() == roomId }?.videoView

    /**
     * Takes events from children only once vertical travel passes the slop and exceeds 1.1 times
     * the horizontal travel. For example, dy 30 and dx 25 intercepts because 30 > 27.5.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (!scrollEnabled || (!hasMultiplePages() && !canRefreshTop())) return false
        when (ev.actionMasked) {
            // Touch down stops any settle animation so the finger takes over from the current
            // offset, and clears per-gesture state.
            MotionEvent.ACTION_DOWN -> { cancelAnimation(); downX = ev.x; downY = ev.y; lastY = ev.y; dragging = false; pendingDirection = 0; preloadRequested = false; overscroll = 0f }
            MotionEvent.ACTION_MOVE -> {
                val dy = ev.y - downY
                val dx = ev.x - downX
                if (!dragging && abs(dy) > touchSlop && abs(dy) > abs(dx) * 1.1f) {
                    dragging = true
                    updateCovers()
                    listener?.onDraggingChanged(true)
                    return true
                }
            }
        }
        // After interception this stays true, so the rest of the gesture goes to onTouchEvent.
        return dragging
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!scrollEnabled || (!hasMultiplePages() && !canRefreshTop())) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { cancelAnimation(); downX = event.x; downY = event.y; lastY = event.y; dragging = false; pendingDirection = 0; preloadRequested = false; overscroll = 0f }
            MotionEvent.ACTION_MOVE -> {
                // Unlike interception, moves here use the delta since the last event, not since
                // touch down.
                val dy = event.y - lastY
                lastY = event.y
                // Reached when no child took the touch; only vertical distance is checked here.
                if (!dragging && abs(event.y - downY) > touchSlop) {
                    dragging = true
                    updateCovers()
                    listener?.onDraggingChanged(true)
                }
                if (!dragging || dy == 0f) return true
                // On a lone page that can refresh, upward moves do nothing.
                if (!hasMultiplePages() && canRefreshTop() && dy < 0f) return true
                if (canRefreshTop() && dy > 0f && dragOffset >= 0f) {
                    // Downward moves on the first page, once an upward drag is undone, go into
                    // overscroll instead of moving the pages, capped at 128 px.
                    overscroll = min(overscroll + dy, 128f)
                    return true
                }
                overscroll = 0f
                // Finger moving up (dy < 0) heads toward the next room.
                pendingDirection = if (dy < 0f) 1 else if (dy > 0f) -1 else pendingDirection
                // clampOffset keeps the offset within one page and stops it at the ends of the
                // list.
                dragOffset = clampOffset(dragOffset + dy)
                placeCovers()
                if (hasMultiplePages()) requestNeighborPage()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (!dragging) {
                    val dy = abs(event.y - downY)
                    val dx = abs(event.x - downX)
                    // A tap is an ACTION_UP with no drag and under slop on both axes; a cancel
                    // never counts as a tap.
                    if (event.actionMasked == MotionEvent.ACTION_UP && dy < touchSlop && dx < touchSlop) rooms.getOrNull(currentIndex)?.let { listener?.onRoomTap(it) }
                    return true
                }
                settleAfterDrag()
                return true
            }
            else -> return false
        }
        return true
    }

    /**
     * The first non-zero height binds and refreshes the covers; later size changes only reposition
     * them.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val initial = pageHeight <= 0
        pageHeight = h
        if (initial && h > 0) {
            reloadCovers()
            updateCovers()
        }
        placeCovers()
    }
    /**
     * Falls back to the measured height if onSizeChanged has not set a page height yet.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) { super.onLayout(changed, left, top, right, bottom); if (pageHeight <= 0) pageHeight = height; placeCovers() }

    private fun placeCovers() {
        // Without a height only the center cover stays visible; updateCovers later sets covers
        // visible or invisible again.
        if (pageHeight <= 0) {
            covers.forEachIndexed { index, cover -> cover.visibility = if (index == 1) View.VISIBLE else View.GONE }
            return
        }
        // pageHeight 2000 and dragOffset -500 give the covers translations of -2500, -500 and
        // 1500.
        covers[0].translationY = -pageHeight + dragOffset
        covers[1].translationY = dragOffset
        covers[2].translationY = pageHeight + dragOffset
        // Only drags and running animations report scroll here; jumps report through reportIdle.
        if (dragging || animator?.isRunning == true) reportScroll(if (dragging) "drag" else "settle")
    }

    private fun requestNeighborPage() {
        // Preload is requested at most once per drag; preloadRequested is cleared on touch down and
        // again when the drag settles.
        if (preloadRequested || pendingDirection == 0) return
        // At the last index with pendingDirection 1 there is no room, so the flag stays false and
        // later moves try again.
        rooms.getOrNull(currentIndex + pendingDirection)?.also { preloadRequested = true; listener?.onPreload(it, pendingDirection) }
    }

    private fun settleAfterDrag() {
        preloadRequested = false
        // The refresh path needs no animation, because at index 0 the offset is clamped to at most
        // 0 and overscroll only grows while it is 0.
        if (canRefreshTop() && overscroll >= 64f) {
            overscroll = 0f
            listener?.onPullRefresh()
            dragging = false
            updateCovers()
            listener?.onDraggingChanged(false)
            reportIdle()
            return
        }
        overscroll = 0f
        // With pageHeight 2000 the threshold is 300: an offset of -320 moves forward, while -250
        // snaps back.
        val threshold = pageHeight * 0.15f
        if (dragOffset <= -threshold && currentIndex < rooms.lastIndex) {
            animateTo(-pageHeight.toFloat(), "settle") { dragging = false; listener?.onDraggingChanged(false); shiftForward(); dragOffset = 0f; placeCovers(); updateCovers(); rooms.getOrNull(currentIndex)?.let { listener?.onPageSelected(currentIndex, it) }; reportIdle() }
        } else if (dragOffset >= threshold && currentIndex > 0) {
            animateTo(pageHeight.toFloat(), "settle") { dragging = false; listener?.onDraggingChanged(false); shiftBackward(); dragOffset = 0f; placeCovers(); updateCovers(); rooms.getOrNull(currentIndex)?.let { listener?.onPageSelected(currentIndex, it) }; reportIdle() }
        } else {
            // The snap-back still reports onPageSelected for the unchanged index.
            animateTo(0f, "settle") { dragging = false; listener?.onDraggingChanged(false); dragOffset = 0f; placeCovers(); updateCovers(); rooms.getOrNull(currentIndex)?.let { listener?.onPageSelected(currentIndex, it) }; reportIdle() }
        }
    }

    /**
     * A 220 ms animation runs from the current offset to the target. onEnd runs only when
     * gate.accept approves the token and cancel flag and the finished animator is still the one
     * stored; otherwise the offset stays where the animation stopped.
     */
    private fun animateTo(target: Float, phase: String, onEnd: () -> Unit) {
        cancelAnimation()
        val token = gate.open()
        animator = ValueAnimator.ofFloat(dragOffset, target).apply {
            duration = 220
            addUpdateListener { dragOffset = it.animatedValue as Float; placeCovers(); reportScroll(phase) }
            addListener(object : AnimatorListenerAdapter() {
                private var canceled = false
                override fun onAnimationCancel(animation: Animator) { canceled = true }
                override fun onAnimationEnd(animation: Animator) {
                    if (gate.accept(token, canceled) && animator === animation) {
                        animator = null
                        onEnd()
                    }
                }
            })
        }
        animator?.start()
    }

    /**
     * Rotates the covers left: the old center becomes the previous slot, the old next becomes the
     * center with its video view, and the old previous cover is reused and rebound as the new
     * next. coverStates rotate in step, and both neighbors lose their preview.
     */
    private fun shiftForward() {
        currentIndex++
        val first = covers[0]; covers[0] = covers[1]; covers[1] = covers[2]; covers[2] = first
        val firstState = coverStates[0]; coverStates[0] = coverStates[1]; coverStates[1] = coverStates[2]; coverStates[2] = firstState
        bindCover(2, currentIndex + 1)
        covers[0].setPreview(false); coverStates[0] = 0
        covers[2].setPreview(false); coverStates[2] = 0
        resetCenterCover()
    }

    /**
     * Mirror of shiftForward: rotates right and rebinds the reused cover to the new previous room.
     */
    private fun shiftBackward() {
        currentIndex--
        val last = covers[2]; covers[2] = covers[1]; covers[1] = covers[0]; covers[0] = last
        val lastState = coverStates[2]; coverStates[2] = coverStates[1]; coverStates[1] = coverStates[0]; coverStates[0] = lastState
        bindCover(0, currentIndex - 1)
        covers[2].setPreview(false); coverStates[2] = 0
        covers[0].setPreview(false); coverStates[0] = 0
        resetCenterCover()
    }

    private fun reloadCovers() {
        // Indexes outside the list bind null, which updateCovers later turns into an invisible
        // cover.
        bindCover(0, currentIndex - 1)
        bindCover(1, currentIndex)
        bindCover(2, currentIndex + 1)
    }

    private fun bindCover(position: Int, dataIndex: Int) {
        covers[position].bind(rooms.getOrNull(dataIndex), coverWaitStyle)
    }

    private fun updateCovers() {
        val current = getRoomAt(1)
        // A pending request belongs to one center room, so any change of center drops it.
        if (current?.roomId != pendingRoomId) {
            pendingRoomId = ""
            pendingRequestId = ""
        }
        val centerReady = current != null && centerStreamReady?.invoke(current.roomId) == true
        // Neighbor gating during a drag only applies once the center stream is ready.
        val neighborDragging = centerReady && dragging
        covers.forEachIndexed { index, cover ->
            val room = getRoomAt(index)
            cover.setEntitlementLoading(index == 1 && room?.roomId == pendingRoomId)
            if (room == null) {
                cover.visibility = View.INVISIBLE
                return@forEachIndexed
            }
            cover.visibility = View.VISIBLE
            // Rooms that are not live lose their preview and record state 0, whatever the access
            // rules say.
            if (!room.isLive) {
                coverStates[index] = 0
                cover.reset()
                cover.setPreview(false)
                return@forEachIndexed
            }
            val center = index == 1
            val ticketShowing = ticketVideoMaskState?.invoke(room.roomId) != null
            val policyAllowed = StatusPolicy.allowsAction(room.ticketShowStatus, center, ticketShowing)
            val appGuardRequired = appLiveAccessGuardRequired?.invoke() ?: true
            val accessKnown = roomLiveAccessState?.invoke(room.roomId) != null
            val liveAccessAllowed = AccessRules.isAccessAllowed(appGuardRequired, center, accessKnown)
            // Both the ticket status policy and the app access rules must allow the room; their
            // inputs are the slot role and whether the ticket mask and access states are known.
            val actionAllowed = policyAllowed && liveAccessAllowed
            if (actionAllowed) {
                // While dragging with a ready center stream, neighbors only show video once it is ready.
                if (neighborDragging && index != 1) {
                    if (neighborVideoReady?.invoke(room.roomId) != true) {
                        if (coverStates[index] != 0) {
                            coverStates[index] = 0
                            NativeDiagnostics.logCoverState(index, room.roomId, false, "drag_blank_neighbor")
                        }
                        cover.setPreview(false)
                        return@forEachIndexed
                    }
                    NativeDiagnostics.logCoverState(index, room.roomId, true, "drag_neighbor_ready")
                }
                // The center shows video only when its stream is ready, and a neighbor only when
                // its own video is ready; every other reason maps to state 0.
                val visibleReason = when {
                    center && centerReady -> "center"
                    center && dragging -> "center_wait"
                    center && keepCoversVisible -> "center_wait"
                    center -> "center_no_stream"
                    neighborVideoReady?.invoke(room.roomId) == true -> "neighbor_ready"
                    else -> "cover"
                }
                val visibleState = if (visibleReason == "center" || visibleReason == "neighbor_ready") 1 else 0
                // Logging happens only on a state change, so diagnostics record transitions rather
                // than every refresh.
                if (coverStates[index] != visibleState) {
                    coverStates[index] = visibleState
                    NativeDiagnostics.logCoverState(
                        index = index,
                        roomId = room.roomId,
                        visible = visibleState != 0,
                        reason = if (visibleState == 0 && center) "center_wait_blank_loading" else visibleReason,
                    )
                }
                cover.setPreview(visibleState != 0)
            } else {
                if (coverStates[index] != 0) {
                    coverStates[index] = 0
                    val reason = when {
                        !liveAccessAllowed && center -> "app_access_pending"
                        !liveAccessAllowed -> "app_access_drag_guard"
                        center -> "ticket_mask_pending"
                        else -> "ticket_drag_guard"
                    }
                    NativeDiagnostics.logCoverState(index, room.roomId, false, reason)
                }
                // A blocked room still tells its cover whether video is ready, and whether the
                // block comes from live access rather than the ticket policy.
                val showWaitingCover = if (center) centerReady else neighborVideoReady?.invoke(room.roomId) == true
                cover.setAccessState(showWaitingCover, !liveAccessAllowed)
            }
        }
    }

    /**
     * A center whose stream is ready keeps its preview; otherwise preview is turned off and state
     * 0 is recorded, so the next visible change is logged.
     */
    private fun resetCenterCover() {
        val roomId = rooms.getOrNull(currentIndex)?.roomId ?: return
        if (centerStreamReady?.invoke(roomId) == true) return
        covers[1].setPreview(false)
        coverStates[1] = 0
    }
    /**
     * At index 0 of five rooms with pageHeight 2000 the range is -2000 to 0; with one room it is 0
     * to 0.
     */
    private fun clampOffset(value: Float): Float = value.coerceIn(if (hasMultiplePages() && currentIndex < rooms.lastIndex) -pageHeight.toFloat() else 0f, if (hasMultiplePages() && currentIndex > 0) pageHeight.toFloat() else 0f)
    private fun reportScroll(phase: String) { if (pageHeight > 0) listener?.onPageScrolled(currentIndex, dragOffset, pageHeight, phase) }
    private fun reportIdle() { if (pageHeight > 0) listener?.onPageScrolled(currentIndex, 0f, pageHeight, "idle") }
    /**
     * The gate is reset before cancel, so the canceled animation's end callback is checked against
     * a fresh gate.
     */
    private fun cancelAnimation() { gate.reset(); animator?.cancel(); animator = null }
    fun getRoomAt(position: Int): LiveFeedRoom? = when (position) { 0 -> rooms.getOrNull(currentIndex - 1); 1 -> rooms.getOrNull(currentIndex); 2 -> rooms.getOrNull(currentIndex + 1); else -> null }
    fun refresh() = updateCovers()
    fun clearPending() { pendingRoomId = ""; pendingRequestId = ""; updateCovers() }
    fun getCurrentIndex() = currentIndex
    fun getDragOffset() = dragOffset
    fun touchState() = if (dragging) "dragging" else "idle"
    fun scrollState() = if (animator?.isRunning == true) "settling" else "idle"
    private fun hasMultiplePages() = rooms.size > 1
    /**
     * Pull-refresh is possible only on the first room while scrolling is enabled.
     */
    private fun canRefreshTop() = pullRefreshEnabled && currentIndex == 0 && scrollEnabled

    companion object
}
