/*
 * Keeps the SDK's process-wide state in one singleton and rebuilds it for each initialization
 * generation. initialize first calls resetAndStop, which bumps the generation counter, cancels the
 * old scope, jobs and network callback, and hands back the old IM monitor. It then builds the
 * token store, domain router, auth, page, gift, metrics and URL collaborators for the new
 * generation. IM work runs as lazily started coroutines: the account query, room credential
 * resolution and the reconnect after a close. Each job is claimed in a per-generation room state
 * store, so a newer reservation cancels the older job and results from a replaced generation are
 * dropped. Room tickets carry fence and join versions from a shared clock. Bridge events go out
 * only through the current BridgeBinding. initialize must run before any lateinit collaborator is
 * read.
 */
package app.bridge

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.view.ViewGroup
import app.auth.AuthManager
import app.auth.TokenStore
import app.client.config.DomainRouter
import app.log.Logger
import app.feed.NativeDiagnostics
import app.gift.GiftPlayer
import app.im.ConnectionMonitor
import app.live.page.LivePage
import app.live.room.LiveRoomCoordinator
import app.metrics.MetricsTracker
import app.network.NetworkHolder
import app.network.NetworkReadiness
import app.packages.PackageTarget
import app.packages.WarmTarget
import app.rtc.RtcEngineKind
import app.system.UrlOpener
import runtime.LiveVersionInfo
import com.zb.live.sdk.LiveConfig
import com.zb.live.sdk.LiveContainerCallback
import com.zb.live.sdk.LiveTheme
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import java.lang.ref.WeakReference
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicLong

/** Holds runtime state for one SDK initialization generation. */
internal object SdkRuntime {

    /** IM domain owned by one SDK runtime session generation. */
    internal data class ImRuntimeSession(
        val generation: Long,
        val scope: CoroutineScope,
        val auth: AuthManager,
        val tokenStore: TokenStore,
    )

    /** Bridge emitter tagged with the counter value it was installed under. */
    internal data class BridgeBinding(
        val generation: Long,
        val emitter: (String, Map<String, Any?>) -> Unit,
    )

    /**
     * Result of an existing-account query. exists is null when the query could not decide (no
     * session or flight, a stale generation, or no token result), false when the account is
     * absent, and true when it exists. started is true only when connect was actually issued.
     */
    data class ImConnectExistingResult(val exists: Boolean?, val started: Boolean, val state: ConnectionMonitor.State) {
        /**
         * Connected only when the captured state's account string is "connected". Every other
         * value counts as not connected, including the "replacement_pending" state from
         * buildPendingState.
         */
        fun isConnected(): Boolean = state.account == "connected"

        /**
         * Reads the same captured state as isConnected, so the value does not change after the
         * result is built.
         */
        val connected: Boolean get() = isConnected()
    }

    /**
     * Identity of one room request: the generation it was issued under, two versions from
     * roomFenceClock, a credential version from intentCounter, and the business room id.
     * registerRoomIntent uses the same value for both the fence and the join version. The whole
     * ticket is compared by value to tell a current request from a stale one.
     */
    data class ImRoomIntentTicket(
        val runtimeGeneration: Long,
        val fenceVersion: Long,
        val joinVersion: Long,
        val credentialVersion: Long,
        val businessRoomId: String,
    )

    /**
     * Stored per generation in imRoomStates. request is null from createRoomTicket until
     * startImAfterRoomEnter records credentials, and attachIm later swaps in a copy bound to a
     * monitor.
     */
    data class ImRoomIntentState(
        val ticket: ImRoomIntentTicket,
        val request: RoomCredentialRequest?,
    )

    /**
     * isStillCurrent is the caller's own staleness check, which isSessionCurrent consults on every
     * recovery pass. im is null until a monitor is bound. findCurrentRoomIntent compares this
     * object by identity, so a copy() counts as a different request.
     */
    data class RoomCredentialRequest(
        val ticket: ImRoomIntentTicket,
        val appKey: String,
        val userId: String,
        val token: String,
        val expireAt: Int,
        val desiredRoomId: String,
        val isStillCurrent: () -> Boolean,
        val session: ImRuntimeSession,
        val im: ConnectionMonitor?,
    )

    /** Current initialized IM runtime session, or null before initialize. */
    @Volatile
    private var session: ImRuntimeSession? = null

    /**
     * Incremented each time setBridgeEmitter installs a non-null emitter. The value only tags
     * bindings; emitBound compares bindings by identity, not by this number.
     */
    private val bridgeCounter = AtomicLong(0L)
    /**
     * Source of room versions: registerRoomIntent advances the fence, and createRoomTicket
     * reserves a fence and join pair.
     */
    private val roomFenceClock = RoomFenceClock()
    /**
     * Shared counter for credential versions, page session ids and intent ids. Every use
     * increments it, so no two callers get the same value.
     */
    private val intentCounter = AtomicLong(0L)
    /**
     * Incremented once per initialize, inside resetAndStop. Jobs, callbacks and closures capture
     * the value when created and stop acting once it differs.
     */
    private val runtimeGeneration = AtomicLong(0L)
    /**
     * Per-generation store holding the monitor, the room intent, the connect, reset and room jobs,
     * and the single-flight account query. Its reserve and claim calls decide which of two racing
     * jobs runs.
     */
    private val imRoomStates = RoomStateStore<
        ConnectionMonitor,
        ImRoomIntentState,
        Job,
        Deferred<ImConnectExistingResult>,
    >()
    /**
     * Serializes the account query and room credential resolution, so only one of them updates the
     * token store and connects at a time. It is a coroutine Mutex and stays held across the
     * suspending fetchImToken.
     */
    private val imCredentialLock = Mutex()
    /**
     * Host switch for IM. When it is false, connect and recovery loops exit on their next check
     * and isSessionCurrent returns false.
     */
    @Volatile private var imEnabled = true
    /**
     * Readiness latch read by awaitNetworkValidation. It is replaced on each initialize and
     * invalidated when the default network changes.
     */
    private var networkState = NetworkReadiness(true)
    /**
     * Last default network seen, used to tell a real change from a repeated onAvailable for the
     * same network.
     */
    private var networkSnapshot = NetworkHolder<Network>(null)
    /**
     * Kept so that resetAndStop can unregister it at the next initialize.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private val imLock = Any()

    /**
     * Monitor used by the reconnect-round path in scheduleImReconnect. initialize keeps its value
     * across generations and re-arms that round when it is set.
     */
    @Volatile private var im: ConnectionMonitor? = null

    /**
     * When true, attachIm refuses every monitor, and publishDefaultImState publishes even while a
     * monitor is attached.
     */
    @Volatile private var imRunning = false

    @Volatile private var imSuspended = false
    /**
     * Attempt index passed to retryDelayMillis by scheduleImReconnect. It grows after each resume
     * and initialize resets it to 0.
     */
    private var retryCount = 0

    /**
     * The single pending reconnect-round job. It is cancelled before a new one launches and again
     * in resetAndStop.
     */
    private var imJob: Job? = null

    /**
     * Reported as the error code of the pending IM state; initialize clears it.
     */
    private var lastErrorCode: Int? = null

    /**
     * Built in initialize from the application context and restored for the configured app id and
     * host uid. Its chat credentials feed every connect.
     */
    lateinit var tokenStore: TokenStore
        private set

    /**
     * Rebuilt for each generation with that generation's scope, so its launched work ends when
     * that scope is cancelled.
     */
    lateinit var domainRouter: DomainRouter
        private set
    lateinit var auth: AuthManager
        private set
    lateinit var packages: WarmTarget
        private set
    lateinit var rtc: LivePage
        private set
    lateinit var gift: GiftPlayer
        private set
    lateinit var system: UrlOpener
        private set

    lateinit var metrics: MetricsTracker
        private set
    /**
     * Always the application context, never an Activity. resetAndStop also uses it to unregister
     * the network callback.
     */
    @Volatile private var appContext: Context? = null
    @Volatile private var config: LiveConfig? = null
    @Volatile private var theme: LiveTheme? = null
    /**
     * Held weakly so a destroyed Activity can be collected. attachContainer allows only one live
     * host Activity at a time.
     */
    private var hostActivity: WeakReference<Activity>? = null
    /**
     * Weak reference to whichever object claimed the runtime; claimOwner accepts a new owner once
     * this one has been collected.
     */
    private var owner: WeakReference<Any>? = null

    /**
     * Set from outside this object; detachActivity disposes it and sets it to null.
     */
    @Volatile var room: LiveRoomCoordinator? = null

    /**
     * Current emitter binding. Null drops all events, and listeners installed under an older
     * binding stop forwarding because emitBound compares bindings by identity.
     */
    @Volatile private var bridgeBinding: BridgeBinding? = null
    /**
     * These host callbacks are set by the container and cleared together in clearHostCallbacks.
     * containerCallback is not cleared there.
     */
    @Volatile var onFeedVisible: ((Boolean) -> Unit)? = null
    @Volatile var onPanelOpen: ((Boolean) -> Unit)? = null
    @Volatile var onHorizontalGestureLock: ((Boolean) -> Unit)? = null
    @Volatile var onHostTabSwitch: ((String) -> Unit)? = null
    @Volatile var onFeedRefresh: (() -> Unit)? = null
    @Volatile var onPageRendered: ((String, Boolean) -> Unit)? = null
    @Volatile var onPrepareSecondary: ((String, (Boolean) -> Unit) -> Unit)? = null
    @Volatile var onRoomUpdate: ((String, String, (Boolean) -> Unit) -> Unit)? = null
    @Volatile var onScreenCapturePage: ((String, Boolean) -> Unit)? = null
    @Volatile var onHostCommand: ((String) -> Boolean)? = null

    @Volatile var containerCallback: LiveContainerCallback? = null
    @Volatile var onBack: (() -> Unit)? = null
    /**
     * A null callback makes isHostForeground report background.
     */
    @Volatile var isForeground: (() -> Boolean)? = null

    /**
     * Nothing in this object cancels this job, so rootScope outlives every re-initialize.
     */
    private val rootJob: CompletableJob = SupervisorJob()
    val rootScope: CoroutineScope = sdkScope(rootJob)
    /**
     * Replaced in initialize after resetAndStop has cancelled the previous job. All
     * generation-scoped work launches on scope.
     */
    private var scopeJob: CompletableJob = SupervisorJob()
    var scope: CoroutineScope = sdkScope(scopeJob)
        private set

    /** Initializes every SDK collaborator with application context only. */
    fun initialize(context: Context, liveConfig: LiveConfig, liveTheme: LiveTheme) {
        // Must run first. It bumps the generation, cancels the old scope, jobs and callback, and
        // returns the old generation's monitor (or null) so that monitor can be reattached below.
        val cleanupIm = resetAndStop()
        // The old job is already cancelled, so a fresh job and scope are needed before anything
        // launches for this generation.
        scopeJob = SupervisorJob()
        scope = sdkScope(scopeJob)
        // Read after the increment, so every closure built below captures the new generation.
        val generation = runtimeGeneration.get()

        appContext = context.applicationContext
        config = liveConfig
        theme = liveTheme
        Logger.setDebug(liveConfig.debuggable)
        ConnectionMonitor.debug = liveConfig.debuggable
        tokenStore = TokenStore(context.applicationContext)
        // Restores credentials for this app id and host uid before auth, session and metrics read
        // them.
        tokenStore.restore(liveConfig.appId, liveConfig.hostUid)
        val credentials = tokenStore
        // Known network state is installed before the router is created.
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val activeNetwork = connectivity?.activeNetwork
        // Counts as ready when no ConnectivityManager is available. Otherwise it is ready only
        // when an active network exists and hasUsableInternet accepts its capabilities; an active
        // network that fails that check starts out not ready.
        networkState = NetworkReadiness(
            connectivity == null ||
                (activeNetwork != null && hasUsableInternet(connectivity.getNetworkCapabilities(activeNetwork)))
        )
        // Seeds the last-seen network, so the first onAvailable for this same network is not
        // treated as a change.
        networkSnapshot = NetworkHolder(activeNetwork)
        // fixedApi is true only in non-debuggable builds. The router runs on this generation's
        // scope, and canRecover is built with this generation and the connectivity manager.
        domainRouter = DomainRouter(
            context = context.applicationContext,
            seedBaseUrl = liveConfig.apiBaseUrl,
            fixedApi = !liveConfig.debuggable,
            fallbackHost = liveConfig.seedDomain,
            scope = scope,
            onRefresh = NetworkReadyWaiter(),
            onBaseUrlChanged = ResourceDomainUpdater,
            canRecover = ActiveNetworkCheck(generation, connectivity),
        )
        // Captured as a local so the suppliers and actions below keep this router instance.
        val router = domainRouter
        auth = AuthManager(
            config = liveConfig,
            tokenStore = tokenStore,
            ApiBaseUrlSupplier(router),
            ResourceBaseUrlSupplier(router),
            ReadyWarmAction(router)::invoke,
            WarmLauncher(router),
            ConfigApplyAction(generation, liveConfig, credentials),
            ConfigPersistAction(generation, credentials),
            ConfigSupplier(router),
            RouteRecoveryHandler(router),
        )
        // Published only once auth and tokenStore exist, since the IM paths read both from the
        // session. resetAndStop sets it to null, so IM work never sees a half-built runtime.
        session = ImRuntimeSession(generation, scope, auth, tokenStore)

        // The third argument re-launches domain warming for this router on the current scope.
        packages = WarmTarget(
            context.applicationContext,
            BaseUrlSupplier(router),
            { bindDomainRouter(router) },
        )
        rtc = LivePage(context.applicationContext, RtcEngineKind.DEFAULT).apply {
            setPreserveEngine(liveConfig.feedPagerEngineReuse)
            // Native log forwarding to diagnostics is installed only in debuggable builds.
            if (liveConfig.debuggable) setOnLog(RtcLogFunction(NativeDiagnostics))
            setLogVerbose(liveConfig.debuggable)
        }
        gift = GiftPlayer(context.applicationContext)
        metrics = MetricsTracker(context.applicationContext, liveConfig)
        // Opens intents with the application context rather than an Activity.
        system = context.applicationContext.let { app -> UrlOpener(app) { intent: Intent -> app.startActivity(intent) } }
        // Registered after domainRouter, auth and packages exist, because the callback's change
        // handler uses all three.
        registerNetworkRecovery(context.applicationContext)
        bindDomainRouter(router)

        // Three cases. If the reset returned a monitor and none is retained, that monitor is
        // reattached without releasing it on refusal. If neither exists, a new monitor is created.
        // If a retained monitor exists, its reconnect round restarts at once.
        val cleanupRetainedIm = im
        if (cleanupIm != null && cleanupRetainedIm == null) {
            // releaseIfRefused is false so a monitor carried over from the previous
            // generation is not released if the attach is refused.
            attachIm(generation, cleanupIm, releaseIfRefused = false)
            Logger.info("SdkRuntime", "IM manager retained for runtime generation=$generation")
        } else if (cleanupRetainedIm == null) {
            connectIm(generation, context.applicationContext)
        } else {
            im = cleanupRetainedIm
            imRunning = true
            retryCount = 0
            lastErrorCode = null
            publishDefaultImState()
            scheduleImReconnect(generation, forceRestartRound = true)
        }

        val warmTarget = packages
        // Runs off the main thread, and only if no further initialize has happened in the
        // meantime.
        scope.launch(Dispatchers.Default) {
            if (generation == runtimeGeneration.get()) PackageWarmAction(warmTarget, generation)(this)
        }
    }

    fun connectResult(exists: Boolean?, started: Boolean, manager: ConnectionMonitor): ImConnectExistingResult =
        ImConnectExistingResult(exists, started, manager.state())

    /** Jittered backoff: 1s doubling up to 8s, randomized to 80..120%. */
    private fun retryDelayMillis(attempt: Int): Long {
        // Cap doubles from 1000 ms: attempt 0 gives 1000, 1 gives 2000, 2 gives 4000, and 3 or
        // more gives 8000. attempt is clamped to 3 before the shift, so large counts cannot
        // overflow it.
        val cap = (1000L shl attempt.coerceAtMost(3)).coerceAtMost(8000L)
        val random = ThreadLocalRandom.current()
        // nextLong excludes its upper bound, hence the +1. For cap 1000 the delay is 800..1200 ms;
        // for cap 8000 it is 6400..9600 ms.
        return random.nextLong(4 * cap / 5, cap * 6 / 5 + 1L)
    }

    /**
     * Only the account state "terminal" stops reconnectAfterClose; every other string, including
     * unknown ones, is retried.
     */
    private fun isRecoverable(state: ConnectionMonitor.State): Boolean = state.account != "terminal"

    fun notifyWalletChanged() {
        emitEvent("wallet_changed", emptyMap())
    }

    private fun onDefaultNetworkChanged(reason: String) {
        // Readiness drops until onCapabilitiesChanged sees a usable network. Pending router work,
        // auth state and pooled connections are all dropped, so no request reuses the old network.
        networkState.invalidate()
        domainRouter.cancelPending()
        auth.clear()
        packages.resetConnections()
        Logger.info("SdkRuntime", "default network changed ($reason); stale HTTP connections cleared")
    }

    /** Sends the runtime identity to metrics for the still-current generation. */
    private fun applyMetricsIdentity(generation: Long, liveConfig: LiveConfig, credentials: TokenStore) {
        // A stale generation returns early, so a late callback from a replaced runtime cannot
        // overwrite the metrics identity.
        if (generation != runtimeGeneration.get()) return
        val chatUserId = credentials.chatUserId
        // Uses the chat user id when one is stored; a blank id falls back to the configured host
        // uid.
        metrics.applyIdentity(if (chatUserId.isBlank()) liveConfig.hostUid else chatUserId, liveConfig.appId)
        if (liveConfig.debuggable) metrics.track("_sdk_smoke_test", mapOf("mode" to "builtin", "fileUpload" to true, "apiBase" to domainRouter.routeKey))
    }

    /** Stops the current room session and reconnects IM with the stored credentials. */
    private fun teardownIm(generation: Long, credentials: TokenStore) {
        if (generation != runtimeGeneration.get()) return
        // Registering a new intent first advances the fence, which invalidates older room work for
        // the current room before the session stops.
        registerRoomIntent(rtc.roomName ?: "")
        val states = imRoomStates
        // Room and reset jobs are removed from the store before being cancelled, so nothing else
        // can claim them afterwards.
        states.takeRoomJob(generation)?.cancel()
        states.takeResetJob(generation)?.cancel()
        states.markResetting(generation, false)
        room?.exitRoom(false)
        rtc.stopSession()
        gift.reset()
        // A fresh credential version separates this connect from every earlier one.
        val intentId = intentCounter.incrementAndGet()
        val manager = states.monitor(generation)
        // With no monitor attached for the generation, no connect is issued.
        if (manager != null) connectWithCredentials(generation, credentials, manager, intentId)
    }

    /** Creates a new connection monitor for the generation and attaches it. */
    private fun connectIm(generation: Long, context: Context) =
        attachIm(generation, ConnectionMonitor(context.applicationContext), releaseIfRefused = true)

    /** Attaches a monitor to the generation; releases it when requested and the attach does not happen. */
    fun attachIm(generation: Long, current: ConnectionMonitor, releaseIfRefused: Boolean) {
        // Accepted only for the current generation and only while the retained-monitor path is not
        // running. Every refused path falls through to the conditional release at the end.
        if (generation == runtimeGeneration.get() && !imRunning) {
            val states = imRoomStates
            // A generation holds at most one monitor; when one is already attached, this one is
            // refused.
            if (states.monitor(generation) == null) {
                // Reserve, then attach. Listeners and the close handler are set up in between, and
                // attachMonitor can still refuse if the store changed meanwhile.
                val reservation = states.reserveMonitor(generation)
                if (reservation == null) {
                    if (releaseIfRefused) current.release()
                    return
                }
                // The close handler checks both generation and identity, so a replaced or
                // old-generation monitor closing does not start a reconnect.
                current.setOnClose {
                    if (generation == runtimeGeneration.get() && imRoomStates.monitor(generation) === current) reconnectAfterClose()
                }
                // Binds to whichever emitter is current now; setBridgeEmitter rebinds later
                // changes.
                bindBridge(generation, current, bridgeBinding)
                current.setImRunning(imEnabled)
                val attached = states.attachMonitor(reservation, current)
                if (!attached.attached) {
                    if (releaseIfRefused) current.release()
                    return
                }
                emitEvent("im_state", buildImStatePayload(current.state()))
                // connectPending means a connect was requested before any monitor existed, so one
                // starts now without the initial delay.
                if (attached.connectPending) {
                    session?.takeIf { it.generation == generation }?.let { scheduleIntentConnect(generation, it, current, start = true) }
                }
                // A room request recorded while no monitor was attached is rebound to this
                // monitor. replaceIntent fails if another request took its place, and then the
                // room is not applied.
                val state = attached.intent?.takeIf { it.ticket.runtimeGeneration == generation } ?: return
                val request = state.request ?: return
                val rebound = request.copy(im = current)
                if (states.replaceIntent(generation, state, state.copy(request = rebound))) {
                    // The desired room is applied with the ticket's join version, then recovery
                    // starts immediately to resolve credentials.
                    current.applyRoom(rebound.desiredRoomId, state.ticket.joinVersion)
                    scheduleRoomRecovery(rebound, start = true)
                }
                return
            }
        }
        if (releaseIfRefused) current.release()
    }

    /** Records the room request on the reserved ticket and resolves its credentials. */
    suspend fun startImAfterRoomEnter(
        ticket: ImRoomIntentTicket,
        appKey: String,
        userId: String,
        token: String,
        expireAt: Int,
        desiredRoomId: String,
        isStillCurrent: () -> Boolean,
    ): Boolean {
        if (!isStillCurrent()) {
            Logger.info("SdkRuntime", "IM room intent skipped — stale desiredRoom=$desiredRoomId")
            return false
        }
        val runtime = session ?: return false
        val generation = ticket.runtimeGeneration
        // The ticket must belong to the current generation, and the session must belong to that
        // same generation.
        if (generation != runtimeGeneration.get() || runtime.generation != generation) return false
        var request = RoomCredentialRequest(
            ticket = ticket,
            appKey = appKey,
            userId = userId,
            token = token,
            expireAt = expireAt,
            desiredRoomId = desiredRoomId,
            isStillCurrent = isStillCurrent,
            session = runtime,
            im = null,
        )
        val states = imRoomStates
        // The store must still hold exactly this ticket; a newer ticket means this room enter is
        // stale.
        val immutable = states.intent(generation) ?: return false
        if (immutable.ticket != ticket) return false
        val reserved = ImRoomIntentState(ticket, request)
        // Two compare-and-replace steps: the first records the request, and the second, only when
        // a monitor exists, swaps in the copy that references it. Each step fails if another
        // caller changed the intent in between.
        if (!states.replaceIntent(generation, immutable, reserved)) return false
        val manager = states.monitor(generation)
        if (manager != null) request = request.copy(im = manager)
        val bound = ImRoomIntentState(ticket, request)
        if (manager != null && !states.replaceIntent(generation, reserved, bound)) return false
        // If the generation changed during those steps, the recorded intent is completed so
        // nothing picks it up later.
        if (generation != runtimeGeneration.get()) {
            states.completeIntent(generation, bound)
            return false
        }
        // With no monitor yet, the request stays recorded and attachIm applies it on
        // attach.
        if (manager == null) {
            // Returns false while the request stays recorded.
            publishDefaultImState()
            return false
        }
        manager.applyRoom(desiredRoomId, ticket.joinVersion)
        // On failure, recovery keeps retrying with backoff, and its first attempt is delayed
        // because this one just failed.
        val joined = resolveRoomCredentials(request)
        if (!joined) scheduleRoomRecovery(request, start = false)
        return joined
    }

    /** Resolves credentials for the request under the shared lock and connects when they are usable. */
    private suspend fun resolveRoomCredentials(options: RoomCredentialRequest): Boolean {
        // Taken before the intent is read, so the currency check and the connect happen under one
        // holder. finally releases it on every return, on exceptions and on cancellation.
        imCredentialLock.lock()
        try {
            var joined = false
            val current = findCurrentRoomIntent(options)
            if (current != null) {
                val states = imRoomStates
                // beginCredentials hands out a lease for this intent. withLease yields null once
                // the lease no longer holds, which is why each result is compared with == true so
                // that null counts as false.
                val lease = states.beginCredentials(options.ticket.runtimeGeneration, current)
                if (lease != null && isSessionCurrent(options)) {
                    val credentials = options.session.tokenStore
                    // A caller-supplied token is stored first. With a blank token, an already
                    // stored chat token is reused. For example, token "" with a stored token "abc"
                    // is usable without any fetch.
                    var usable = if (options.token.isNotBlank()) {
                        states.withLease(lease) {
                            credentials.updateChatCredentials(options.appKey, options.userId, options.token, options.expireAt)
                        } == true
                    } else {
                        states.withLease(lease) { credentials.chatToken.isNotBlank() } == true
                    }
                    if (!usable) {
                        // Falls back to fetching a token. This suspends while the lock is held,
                        // and staleness is checked again right after the fetch returns.
                        val tokenResult = options.session.auth.fetchImToken()
                        if (!isSessionCurrent(options)) return false
                        usable = tokenResult != null && tokenResult.exists && states.withLease(lease) {
                            credentials.updateChatCredentials(tokenResult.appKey, tokenResult.userId, tokenResult.token, tokenResult.expireAt)
                        } == true
                    }
                    // Currency is confirmed under the lease and then once more before connecting,
                    // since state may have moved during the fetch.
                    val confirmed = states.withLease(lease) { isSessionCurrent(options) } == true
                    if (usable && confirmed) {
                        if (!isSessionCurrent(options)) {
                            Logger.info("SdkRuntime", "IM room connect skipped — stale desiredRoom=${options.desiredRoomId}")
                        } else {
                            val manager = options.im
                            // Connects only while the very same intent object is still current.
                            // Completing it afterwards stops recovery from retrying it.
                            if (manager != null && findCurrentRoomIntent(options) === current) {
                                connectWithCredentials(options.ticket.runtimeGeneration, options.session.tokenStore, manager, options.ticket.credentialVersion)
                                states.completeIntent(options.ticket.runtimeGeneration, current)
                                joined = true
                            }
                        }
                    } else {
                        // joined stays false and the intent is left in place, so
                        // scheduleRoomRecovery's loop tries again.
                        Logger.warn("SdkRuntime", "IM room credentials unavailable; recovery remains active")
                    }
                }
            }
            return joined
        } finally {
            imCredentialLock.unlock()
        }
    }

    private fun findCurrentRoomIntent(options: RoomCredentialRequest): ImRoomIntentState? {
        // Matches the ticket by value and the request by identity. After attachIm rebinds a
        // request with copy(), holders of the older object get null.
        val current = imRoomStates.intent(options.ticket.runtimeGeneration) ?: return null
        return current.takeIf { it.ticket == options.ticket && it.request === options }
    }

    /** Runs room recovery once; a newer reservation cancels the previous job. */
    private fun scheduleRoomRecovery(options: RoomCredentialRequest, start: Boolean) {
        if (!isSessionCurrent(options)) return
        val current = findCurrentRoomIntent(options) ?: return
        val states = imRoomStates
        // The reservation carries the prior job in previous. The new job is created lazily so it
        // can be claimed before it ever runs.
        val intent = states.reserveRoomRecovery(options.ticket.runtimeGeneration, current) ?: return
        val intentRoutine = options.session.scope.launch(Dispatchers.Default, start = CoroutineStart.LAZY) {
            var attempt = 0
            // start = false means the first try already failed, so the loop waits first. The waits
            // then run about 1 s, 2 s, 4 s, then 8 s for every later attempt.
            if (!start) delay(retryDelayMillis(attempt++))
            // Ends when the request goes stale, a newer intent replaces it, or IM is disabled.
            while (isSessionCurrent(options)) {
                if (resolveRoomCredentials(options)) return@launch
                delay(retryDelayMillis(attempt++))
            }
        }
        // Losing the claim to a newer reservation means this job is cancelled before it starts.
        if (!states.claimRoomRecovery(intent, intentRoutine)) {
            intentRoutine.cancel()
            return
        }
        // The previous job is cancelled only after the claim succeeds, so one recovery job is live
        // per generation.
        intent.previous?.cancel()
        intentRoutine.start()
    }

    /** Returns false when the request belongs to another generation, a newer intent or a disabled IM. */
    private fun isSessionCurrent(options: RoomCredentialRequest): Boolean =
        options.ticket.runtimeGeneration == runtimeGeneration.get() &&
            options.session.generation == options.ticket.runtimeGeneration &&
            findCurrentRoomIntent(options) != null &&
            imEnabled &&
            options.isStillCurrent()

    /** Schedules one connect job for the generation; a newer reservation cancels the previous one. */
    private fun scheduleIntentConnect(generation: Long, runtime: ImRuntimeSession, manager: ConnectionMonitor, start: Boolean) {
        if (!imEnabled || generation != runtimeGeneration.get()) return
        val states = imRoomStates
        // A null reservation means no connect is scheduled.
        val current = states.reserveConnect(generation, manager) ?: return
        val intentRoutine = runtime.scope.launch(Dispatchers.Default, start = CoroutineStart.LAZY) {
            var attempt = 0
            if (!start) delay(retryDelayMillis(attempt++))
            // Loops until IM is disabled, the generation changes, or the query returns a definite
            // answer.
            while (imEnabled && generation == runtimeGeneration.get()) {
                // Each attempt takes a new page session id and goes through the single flight, so
                // it shares a query with any other caller.
                val result = queryAndConnectExistingSingleFlight(runtime, manager, intentCounter.incrementAndGet())
                // Any non-null exists value, true or false, is final; only an undecided null is
                // retried.
                if (result.exists != null) return@launch
                delay(retryDelayMillis(attempt++))
            }
        }
        if (!states.claimConnect(current, intentRoutine)) {
            intentRoutine.cancel()
            return
        }
        current.previous?.cancel()
        intentRoutine.start()
    }

    private fun refreshImCredentials(generation: Long, credentials: TokenStore, manager: ConnectionMonitor) {
        if (generation != runtimeGeneration.get()) return
        if (manager.currentUserId() == credentials.chatUserId) {
            manager.updateToken(credentials.chatToken)
            return
        }
        manager.switchAccount(credentials.chatAppKey, credentials.chatUserId, credentials.chatToken)
    }

    private fun connectWithCredentials(generation: Long, credentials: TokenStore, manager: ConnectionMonitor, credentialVersion: Long) {
        // The credential version travels with the connect so the monitor can order connects.
        if (generation != runtimeGeneration.get()) return
        manager.connect(credentials.chatAppKey, credentials.chatUserId, credentials.chatToken, credentialVersion)
    }

    fun publishImState() {
        // Falls back to the pending state when no monitor is attached for the current generation.
        emitEvent("im_state", buildImStatePayload(imRoomStates.monitor(runtimeGeneration.get())?.state() ?: buildPendingState()))
    }

    /** After the current monitor closed, schedules a fresh connect unless the account state is terminal. */
    private fun reconnectAfterClose() {
        // Uses the current session's generation; the close handler has already checked that it
        // matches the closing monitor's generation.
        val runtime = session ?: return
        val generation = runtime.generation
        val states = imRoomStates
        val current = states.monitor(generation) ?: return
        if (!isRecoverable(current.state())) return
        // The generation is marked as resetting before the reset job is reserved; teardownIm
        // clears that mark.
        states.markResetting(generation, true)
        val intent = states.reserveReset(generation, current) ?: return
        // Waits one jittered base delay of 800..1200 ms, then hands off to scheduleIntentConnect
        // with no further delay.
        val reset = runtime.scope.launch(Dispatchers.Default, start = CoroutineStart.LAZY) {
            delay(retryDelayMillis(0))
            if (generation == runtimeGeneration.get()) scheduleIntentConnect(generation, runtime, current, start = true)
        }
        // A lost claim cancels this job before it starts; a won claim cancels the earlier reset
        // job.
        if (!states.claimReset(intent, reset)) {
            reset.cancel()
            return
        }
        intent.previous?.cancel()
        reset.start()
    }

    fun setImEnabled(enabled: Boolean) {
        // Written before any job is touched, so loops already running see the new value on their
        // next check.
        imEnabled = enabled
        val generation = runtimeGeneration.get()
        val states = imRoomStates
        val manager = states.monitor(generation)
        manager?.setImRunning(enabled)
        // Disabling cancels the connect and room jobs but leaves the monitor attached.
        if (!enabled) {
            states.takeConnectJob(generation)?.cancel()
            states.takeRoomJob(generation)?.cancel()
        } else {
            // Re-enabling restarts room recovery at once for a recorded request, and restarts a
            // connect only when ensureImConnectedIfExisting left one armed.
            states.intent(generation)?.request?.let { req -> scheduleRoomRecovery(req, start = true) }
            if (states.isConnectArmed(generation) && manager != null) {
                val runtime = session ?: return
                scheduleIntentConnect(generation, runtime, manager, start = true)
            }
            manager?.resume()
            // A retained monitor's reconnect round restarts without delay.
            if (imRunning) scheduleImReconnect(runtimeGeneration.get(), forceRestartRound = true)
        }
    }

    /**
     * Each state value is published under two keys. The current generation and a fixed version 1
     * are added to every payload.
     */
    private fun buildImStatePayload(st: ConnectionMonitor.State) = mapOf(
        "account" to st.account, "accountState" to st.account, "room" to st.room, "roomState" to st.room,
        "userId" to st.userId, "desiredRoomId" to st.desiredRoomId, "desiredChannel" to st.desiredRoomId,
        "joinedRoomId" to st.joinedRoomId, "joinedChannel" to st.joinedRoomId, "errorCode" to st.errorCode,
        "errorKind" to st.errorKind, "recoverable" to st.recoverable,
        "runtimeGeneration" to runtimeGeneration.get(),
        "version" to 1,
    )

    /**
     * Used while no monitor is attached. The second field is "none" when the generation has no
     * intent and "waiting_for_account" otherwise, and the desired room comes from a recorded
     * request if there is one.
     */
    private fun buildPendingState() = ConnectionMonitor.State(
        "replacement_pending",
        if (imRoomStates.intent(runtimeGeneration.get()) == null) "none" else "waiting_for_account",
        null,
        imRoomStates.intent(runtimeGeneration.get())?.request?.desiredRoomId,
        null,
        lastErrorCode,
        "replacement_pending",
        true,
    )

    /** Issues a ticket with a new fence and cancels the work of older room intents. */
    fun registerRoomIntent(businessRoomId: String): ImRoomIntentTicket {
        val generation = runtimeGeneration.get()
        // The advanced fence is used as both the fence and the join version, so this ticket is
        // newer than every earlier one.
        val fence = roomFenceClock.advanceFence()
        val intent = ImRoomIntentTicket(generation, fence, fence, intentCounter.incrementAndGet(), businessRoomId)
        // fenceIntents hands back older work to cancel and the monitor to fence; raiseFence is
        // sent only when applies is true.
        val state = imRoomStates.fenceIntents(generation, intent.fenceVersion)
        state.cancelledJob?.cancel()
        if (state.applies) state.monitor?.raiseFence(intent.fenceVersion)
        return intent
    }

    /** Creates the room-scoped ticket and opens its intent state. */
    fun createRoomTicket(businessRoomId: String): ImRoomIntentTicket {
        val generation = runtimeGeneration.get()
        // reserveJoin returns a fence and join pair. The intent is opened under the join version
        // with no request yet.
        val versions = roomFenceClock.reserveJoin()
        val intent = ImRoomIntentTicket(generation, versions.fenceVersion, versions.joinVersion, intentCounter.incrementAndGet(), businessRoomId)
        val state = ImRoomIntentState(intent, null)
        val attached = imRoomStates.openIntent(generation, intent.joinVersion, state)
        // The monitor is fenced only when the store reports the open applies.
        if (attached.applies) attached.monitor?.raiseFence(intent.fenceVersion)
        return intent
    }

    private fun bindBridge(generation: Long, manager: ConnectionMonitor, binding: BridgeBinding?) {
        // All three listeners share the same gate. A null binding clears them, so the monitor
        // stops emitting.
        manager.setStateListener(
            if (binding != null) { event: String, data: Map<String, Any?> -> emitBound(binding, generation, manager, event, data) } else null
        )
        manager.setMessageListener(
            if (binding != null) { event: String, data: Map<String, Any?> -> emitBound(binding, generation, manager, event, data) } else null
        )
        manager.setRoomEventListener(
            if (binding != null) { event: String, data: Map<String, Any?> -> emitBound(binding, generation, manager, event, data) } else null
        )
    }

    /** Forwards only while the binding, generation and monitor are all still current. */
    private fun emitBound(binding: BridgeBinding, generation: Long, manager: ConnectionMonitor, event: String, data: Map<String, Any?>) {
        // An event from an older emitter, generation or monitor is dropped silently.
        if (bridgeBinding === binding && generation == runtimeGeneration.get() && imRoomStates.monitor(generation) === manager) {
            binding.emitter(event, data)
        }
    }

    fun setBridgeEmitter(emitter: ((String, Map<String, Any?>) -> Unit)?) {
        // A null emitter clears the binding and, through bindBridge, the monitor's listeners.
        val newBinding = emitter?.let { BridgeBinding(bridgeCounter.incrementAndGet(), it) }
        bridgeBinding = newBinding
        val generation = runtimeGeneration.get()
        val manager = imRoomStates.monitor(generation)
        if (manager != null) bindBridge(generation, manager, newBinding)
        // A new emitter receives the current IM state at once, or the pending state when no
        // monitor is attached.
        newBinding?.also { it.emitter("im_state", buildImStatePayload(manager?.state() ?: buildPendingState())) }
    }

    fun dispatchEvent(event: String, data: Map<String, Any?>) {
        emitEvent(event, data)
    }

    private fun emitEvent(event: String, data: Map<String, Any?>) {
        // Unlike emitBound, this does no generation check: runtime-wide events go to whichever
        // emitter is current.
        bridgeBinding?.let { it.emitter(event, data) }
    }

    private fun publishDefaultImState() {
        // Stays silent when a monitor is attached and the retained path is off, because that
        // monitor's own state is what gets published.
        if (!imRunning && imRoomStates.monitor(runtimeGeneration.get()) != null) return
        emitEvent("im_state", buildImStatePayload(buildPendingState()))
    }

    /** Reuses an existing IM account and rejects stale generation results. */
    suspend fun ensureImConnectedIfExisting(): ImConnectExistingResult {
        val runtime = session ?: return ImConnectExistingResult(null, false, buildPendingState())
        val generation = runtime.generation
        val pageSessionId = intentCounter.incrementAndGet()
        val states = imRoomStates
        // prepareExisting reports whether the generation applies and which monitor, if any, is
        // attached.
        val attached = states.prepareExisting(generation)
        if (!attached.applies) return ImConnectExistingResult(null, false, buildPendingState())
        val manager = attached.monitor ?: run {
            publishDefaultImState()
            return ImConnectExistingResult(null, false, buildPendingState())
        }
        val result = queryAndConnectExistingSingleFlight(runtime, manager, pageSessionId)
        // A result from a replaced generation is returned as is but arms nothing.
        if (generation != runtimeGeneration.get()) return result
        // No decision arms a connect and starts a delayed retry loop. A missing account disarms
        // it. An existing account stays armed only if connect was not started; for example, exists
        // true with started false leaves it armed so setImEnabled(true) can retry.
        when (result.exists) {
            null -> {
                states.setConnectArmed(generation, true)
                scheduleIntentConnect(generation, runtime, manager, start = false)
            }
            false -> states.setConnectArmed(generation, false)
            true -> states.setConnectArmed(generation, !result.started)
        }
        return result
    }

    /** Collapses concurrent callers to one account query and one result per generation. */
    private suspend fun queryAndConnectExistingSingleFlight(
        runtime: ImRuntimeSession,
        manager: ConnectionMonitor,
        pageSessionId: Long,
    ): ImConnectExistingResult {
        val generation = runtime.generation
        lateinit var flight: Deferred<ImConnectExistingResult>
        while (true) {
            // No single-flight slot means the generation is gone, so the result is undecided.
            val current = imRoomStates.singleFlight(generation) ?: return connectResult(null, false, manager)
            val existing = current.deferred
            // Joins a flight that another caller has already claimed; only the winner's manager
            // and page session id are used.
            if (existing != null) {
                flight = existing
                break
            }
            // Created lazily so that a losing creator's job never runs. A lost claim cancels it
            // and the loop retries, joining the winner's flight.
            val intentRoutine = runtime.scope.async(Dispatchers.Default, start = CoroutineStart.LAZY) {
                queryAndConnectExisting(runtime, manager, pageSessionId)
            }
            if (imRoomStates.claimFlight(current, intentRoutine)) {
                intentRoutine.start()
                flight = intentRoutine
                break
            }
            intentRoutine.cancel()
        }
        try {
            return flight.await()
        } finally {
            // Only a completed flight is released, so a caller cancelled while awaiting leaves the
            // flight for others to share.
            if (flight.isCompleted) imRoomStates.releaseFlight(generation, flight)
        }
    }

    /** Queries the IM account under the shared lock and connects when it exists. */
    private suspend fun queryAndConnectExisting(
        runtime: ImRuntimeSession,
        manager: ConnectionMonitor,
        pageSessionId: Long,
    ): ImConnectExistingResult {
        imCredentialLock.lock()
        try {
            val generation = runtime.generation
            // The generation is checked before and after the suspending fetch, and again after
            // storing credentials.
            if (generation != runtimeGeneration.get()) return connectResult(null, false, manager)
            val tokenResult = runtime.auth.fetchImToken() ?: return connectResult(null, false, manager)
            if (generation != runtimeGeneration.get()) return connectResult(null, false, manager)
            if (!tokenResult.exists) {
                Logger.info("SdkRuntime", "IM connect skipped — account does not exist")
                return connectResult(false, false, manager)
            }
            // Credentials that could not be stored, or a generation change, give exists = true
            // with started = false.
            if (!runtime.tokenStore.updateChatCredentials(tokenResult.appKey, tokenResult.userId, tokenResult.token, tokenResult.expireAt) ||
                generation != runtimeGeneration.get()
            ) return connectResult(true, false, manager)
            // pageSessionId serves as the credential version for this connect.
            connectWithCredentials(generation, runtime.tokenStore, manager, pageSessionId)
            return connectResult(true, true, manager)
        } finally {
            imCredentialLock.unlock()
        }
    }

    fun attachContainer(activity: Activity, rtcContainer: ViewGroup, giftContainer: ViewGroup?): Boolean {
        val attached = hostActivity?.get()
        // A different Activity that is still alive is refused. The same Activity, or a new one
        // after the old one was collected, may attach.
        if (attached != null && attached !== activity) {
            Logger.warn("SdkRuntime", "attachContainer rejected: another host Activity is attached")
            return false
        }
        hostActivity = WeakReference(activity)
        rtc.attachContainer(rtcContainer)
        if (giftContainer != null) gift.attachContainer(giftContainer)
        return true
    }

    suspend fun authorizePackage(target: PackageTarget): Boolean = auth.authorizePackage(target)

    private fun awaitNetworkValidation() {
        // A false result is only logged and the caller continues without a validated network.
        if (!networkState.await()) {
            Logger.warn("SdkRuntime", "network validation wait timed out; proceeding best-effort")
        }
    }

    fun refreshDomainRouter() {
        // Pending router work is cancelled before warming is relaunched on the current scope.
        domainRouter.cancelPending()
        bindDomainRouter(domainRouter)
    }

    private fun registerNetworkRecovery(context: Context) {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE)
            as? ConnectivityManager ?: return
        // The callback captures this generation. An older registration's callback cannot trigger a
        // change for the current runtime, though onAvailable still updates networkSnapshot.
        val generation = runtimeGeneration.get()
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Only a network different from the last one seen counts as a change. Switching
                // from one network to another triggers it; a repeated onAvailable for the seeded
                // network does not.
                if (generation == runtimeGeneration.get() && network != networkSnapshot.value) onDefaultNetworkChanged("available")
                networkSnapshot = NetworkHolder(network)
            }

            // A network that came up after a change is usable again once it is validated.
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                if (generation == runtimeGeneration.get() && hasUsableInternet(capabilities)) networkState.markReady()
            }
        }
        // If registration throws, readiness is marked unavailable and networkCallback stays null,
        // so nothing is unregistered later.
        runCatching {
            manager.registerDefaultNetworkCallback(callback)
            networkCallback = callback
        }.onFailure {
            networkState.markUnavailable()
            Logger.warn("SdkRuntime", "network recovery listener unavailable: ${it.message}")
        }
    }

    fun claimOwner(owner: Any): Boolean {
        val current = this.owner?.get()
        // The first claim wins. The same owner claiming again gets true, and a different owner
        // gets false until the first one is collected.
        if (current == null) {
            this.owner = WeakReference(owner)
            return true
        }
        return current === owner
    }

    fun releaseOwner(owner: Any) {
        // Only the current owner can release. Host callbacks are cleared, but the Activity and the
        // bridge binding are kept.
        if (this.owner?.get() !== owner) return
        this.owner = null
        clearHostCallbacks()
    }

    /** Drops every callback the container set, when its owner or Activity goes. */
    private fun clearHostCallbacks() {
        onFeedVisible = null
        onPanelOpen = null
        onRoomUpdate = null
        onFeedRefresh = null
        onBack = null
        isForeground = null
        onPageRendered = null
        onHorizontalGestureLock = null
        onHostTabSwitch = null
        onPrepareSecondary = null
        onScreenCapturePage = null
        onHostCommand = null
    }

    fun detachActivity(activity: Activity) {
        // Any Activity other than the attached one is ignored. The room is disposed and views
        // detached, then dropping the binding stops monitor listeners from forwarding, and the
        // monitor is told last.
        if (hostActivity?.get() !== activity) return
        room?.dispose()
        room = null
        rtc.detachContainer()
        gift.detachContainer()
        gift.reset()
        hostActivity = null
        bridgeBinding = null
        clearHostCallbacks()
        imRoomStates.monitor(runtimeGeneration.get())?.onHostDetached()
    }

    fun isHostForeground(): Boolean = isForeground?.invoke() ?: false

    /** Restarts the retained IM monitor's reconnect round for the current generation. */
    private fun scheduleImReconnect(generation: Long, forceRestartRound: Boolean) {
        val manager = im
        // Does nothing without a retained monitor, outside the running path, for another
        // generation, or while suspended.
        if (manager != null && imRunning && generation == runtimeGeneration.get() && !imSuspended) {
            imJob?.cancel()
            imJob = scope.launch(Dispatchers.Default) {
                // With forceRestartRound false, the wait grows with retryCount.
                if (!forceRestartRound) delay(retryDelayMillis(retryCount))
                // After any delay, generation and monitor identity are checked again before
                // resuming.
                if (generation == runtimeGeneration.get() && im === manager) {
                    retryCount += 1
                    manager.resume()
                }
            }
        }
    }

    fun stopAndFinishHost() = finishHost()

    private fun bindDomainRouter(router: DomainRouter) {
        // Runs on the current generation's scope, so re-initialize cancels it.
        scope.launch(Dispatchers.Default) { WarmDomainsAction(router)(this) }
    }

    /** Cancels the previous generation's work and returns its monitor, if any. */
    private fun resetAndStop(): ConnectionMonitor? {
        // Incremented first, so any job still running sees itself as stale from this point on.
        val generation = runtimeGeneration.incrementAndGet()
        session = null
        // On the first initialize no router exists yet.
        if (::domainRouter.isInitialized) domainRouter.invalidate()
        // Cancels every job launched on the old generation's scope, including work the old router
        // started there.
        scopeJob.cancel()
        imJob?.cancel()
        imJob = null
        val context = appContext
        val callback = networkCallback
        networkCallback = null
        if (context != null && callback != null) {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            // A failure to unregister is ignored.
            runCatching { manager?.unregisterNetworkCallback(callback) }
        }
        // resetGeneration hands back the previous generation's jobs and monitor. The jobs are
        // cancelled, while the monitor only loses its listeners so it can be reattached.
        val released = imRoomStates.resetGeneration(generation)
        released.connectJob?.cancel()
        released.resetJob?.cancel()
        released.roomJob?.cancel()
        released.flight?.cancel()
        val manager = released.monitor
        manager?.detachListeners()
        return manager
    }

    fun hasOwner(): Boolean = owner?.get() != null

    /**
     * Throws until initialize has stored the application context.
     */
    fun requireAppContext(): Context = appContext ?: throw IllegalStateException("LiveSDK is not initialized")

    fun requireConfig(): LiveConfig = config ?: throw IllegalStateException("LiveSDK is not initialized")

    fun requireTheme(): LiveTheme = theme ?: throw IllegalStateException("LiveSDK is not initialized")

    fun updateTheme(value: LiveTheme) {
        theme = value
    }

    /** Leaves the current room and closes the host, preferring the registered back handler. */
    fun finishHost() {
        // Fences the current room first, so room work for it is invalidated before the session
        // stops; the back handler, when set, replaces finishing the Activity.
        registerRoomIntent(rtc.roomName ?: "")
        rtc.stopSession()
        gift.reset()
        val back = onBack
        if (back != null) {
            back()
            return
        }
        hostActivity?.get()?.finish()
    }

    /**
     * Generation and root scopes both run on Main.immediate and route failures to the failure
     * logger.
     */
    private fun sdkScope(job: Job): CoroutineScope = ScopesKt.createScope(job, Dispatchers.Main.immediate, FailureLogger.INSTANCE::logFailure)

    private fun hasUsableInternet(capabilities: NetworkCapabilities?): Boolean = ConnectivityKt.hasInternetAndValidated(capabilities)

    // Names the rest of the SDK uses for the members above.

    /** The process-wide scope, never cancelled by a re-initialize. */
    val sdkScope: CoroutineScope get() = rootScope

    /** The current generation's scope: its work is dropped when the runtime is rebuilt. */
    val dispatcher: CoroutineScope get() = scope

    fun setTheme(value: LiveTheme) = updateTheme(value)

    fun hasHostActivity(): Boolean = hostActivity?.get() != null

    fun hostActivity(): WeakReference<Activity>? = hostActivity

    /** Offers a host back press to the embedded container; true when the container consumed it. */
    fun handleBack(): Boolean = onHostCommand?.invoke("back") == true

    fun close() = stopAndFinishHost()

    fun requireAuth(): AuthManager = auth

    fun requireTokenStore(): TokenStore = tokenStore

    fun requireRtc(): LivePage = rtc

    fun requireGift(): GiftPlayer = gift

    fun requireSystem(): UrlOpener = system

    fun requireMetrics(): MetricsTracker = metrics

    fun requirePackages(): WarmTarget = packages

    /** Records entry into the live module for the version shown; false when the record failed. */
    suspend fun checkAuthorization(info: LiveVersionInfo): Boolean = auth.recordLiveModuleEnter(info)

    /** Viewer identity for diagnostics: the chat user once known, and the configured host. */
    class Account(val userId: String?, val hostUid: String)

    /**
     * A blank chat user id is reported as null. Reading it before initialize throws, from the
     * lateinit token store or from requireConfig.
     */
    val account: Account get() = Account(tokenStore.chatUserId.ifBlank { null }, requireConfig().hostUid)

    fun setLastRoom(businessRoomId: String) {
        // Only fences; no ticket is returned and no intent state is opened.
        registerRoomIntent(businessRoomId)
    }

    /** Joins the IM room of an entered room; an enter without a ticket (session only) joins none. */
    suspend fun joinImRoom(
        ticket: ImRoomIntentTicket?,
        appKey: String,
        userId: String,
        token: String,
        expireAt: Int,
        channel: String,
        isCurrent: () -> Boolean,
    ): Boolean = ticket != null && startImAfterRoomEnter(ticket, appKey, userId, token, expireAt, channel, isCurrent)

    /** Fences off the room being left, as the bridge's own leave path does, and publishes the state. */
    fun publishImState(leavingRoomId: String) {
        // Fencing comes before publishing, so the published state already reflects the left room.
        registerRoomIntent(leavingRoomId)
        publishImState()
    }

    /** The install generation, which the small closures of this package compare against. */
    fun generationCounter(): AtomicLong = runtimeGeneration

    /**
     * Does nothing for a stale generation; otherwise sets the metrics identity.
     */
    fun applyConfig(generation: Long, liveConfig: LiveConfig, credentials: TokenStore) = applyMetricsIdentity(generation, liveConfig, credentials)

    /**
     * For the current generation, stops the room session and reconnects IM with the stored
     * credentials.
     */
    fun persistConfig(generation: Long, credentials: TokenStore) = teardownIm(generation, credentials)

    fun awaitHttpNetworkReady() = awaitNetworkValidation()

    /**
     * Public route to the same three-way gate that bound listeners use.
     */
    fun dispatchEvent(binding: BridgeBinding, generation: Long, manager: ConnectionMonitor, event: String, data: Map<String, Any?>) =
        emitBound(binding, generation, manager, event, data)

    fun im(state: ConnectionMonitor.State): Map<String, Any?> = buildImStatePayload(state)

    /** An H5 package is authorised by the live-module entry record of its version. */
    private suspend fun AuthManager.authorizePackage(target: PackageTarget): Boolean =
        recordLiveModuleEnter(LiveVersionInfo.from(requireAppContext(), target.entry))
}
