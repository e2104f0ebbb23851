/*
 * Keeps the active API base URL and a resource base URL, taken either straight from the seed URL
 * or from a fetched and probed domain list. ensureResolved runs at most one round at a time under
 * mutex for the current invalidation generation, and either applies the result or records a
 * failure that is rethrown during a backoff window. cancelPending bumps the generation, so rounds
 * still in flight abort at their next checkGeneration. recover takes a route that failed and
 * probes for another domain within a time budget, limited by a refractory gap and per-URL
 * cooldowns that reset each generation. The lock guards state shared between rounds and
 * cancellation.
 */
package app.client.config

import android.content.Context
import app.api.FailedConfig
import app.log.Logger
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * nowMs is wall-clock time, compared with the store's save time and the list's expiry; nanoTime
 * drives the backoff, refractory and cooldown windows. scope and fallbackHost are only handed to
 * SeedDomainManager.
 */
internal class DomainRouter(
    private val store: ClientConfigStore,
    private val seedBaseUrl: String,
    private val fixedApi: Boolean = false,
    private val onRefresh: (() -> Unit)? = null,
    private val onBaseUrlChanged: ((String) -> Unit)? = null,
    private val discovery: DomainDiscovery = DomainDiscovery(),
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    private val nanoTime: () -> Long = { System.nanoTime() },
    private val canRecover: () -> Boolean = { true },
    scope: CoroutineScope? = null,
    fallbackHost: String? = null,
) {
    // Builds a SharedPrefsClientConfigStore from the application context and keeps the default
    // discovery and clocks.
    constructor(
        context: Context,
        seedBaseUrl: String,
        fixedApi: Boolean,
        onRefresh: (() -> Unit)?,
        onBaseUrlChanged: ((String) -> Unit)?,
        canRecover: () -> Boolean,
        scope: CoroutineScope?,
        fallbackHost: String?,
    ) : this(
        store = SharedPrefsClientConfigStore(context.applicationContext),
        seedBaseUrl = seedBaseUrl,
        fixedApi = fixedApi,
        onRefresh = onRefresh,
        onBaseUrlChanged = onBaseUrlChanged,
        canRecover = canRecover,
        scope = scope,
        fallbackHost = fallbackHost,
    )

    // Holds the Job of the round in progress so that cancelPending can cancel it.
    private var activeJob: Job? = null
    @Volatile private var closed = false
    private var routeSeq = 0L
    private var lastProbeNanos: Long? = null
    private var failureNanos = 0L
    private var lastError: IOException? = null
    // This is the current generation. resolvedGeneration equals it only after a successful round,
    // and both generation markers start at -1 so that the first ensureResolved always runs a
    // round.
    private val invalidations = AtomicLong()
    @Volatile private var resolvedGeneration = -1L
    private var seenGeneration = -1L
    // Maps a normalised base URL to the nanoTime until which selectAlternative skips it.
    private val cooldownUntil = LinkedHashMap<String?, Long>()
    // Together with failureNanos and lastError, a failure in this generation is rethrown without a
    // new round for BACKOFF_NANOS.
    private var failedGeneration = -1L
    private val mutex = Mutex()
    private val lock = Any()
    private val roundController = SeedDomainManager(store, discovery, scope, nowMs, fallbackHost = fallbackHost)

    // When fixedApi is false, the seed is parsed with trailing slashes trimmed, and an unparsable
    // seed throws at construction. When it is true, the route starts empty until ensureResolved
    // runs.
    @Volatile
    var currentRoute = FailedConfig(
        baseUrl = if (!fixedApi) discovery.parseBaseUrl(seedBaseUrl)?.toString()?.trimEnd('/')
            ?: throw IllegalStateException("Invalid fixed API domain") else "",
    )
        private set
    val routeKey: String get() = currentRoute.routeKey
    @Volatile
    var resourceBaseUrl = DEFAULT_RESOURCE_BASE_URL
        private set


    /** Throws if the router was closed or the given discovery generation has been superseded. */
    private fun checkGeneration(generation: Long) {
        if (closed || generation != invalidations.get()) {
            throw CancellationException("Domain discovery invalidated")
        }
    }

    @Suppress("unused")
    fun invalidate() {
        // After this, every checkGeneration throws for good, and roundController is closed as
        // well.
        synchronized(lock) {
            closed = true
            cancelPending()
            roundController.close()
        }
    }

    fun cancelPending() {
        synchronized(lock) {
            // The generation is bumped before cancelling, so a round holding the old generation
            // fails its next check even if the cancel reaches it late.
            invalidations.incrementAndGet()
            activeJob?.cancel()
            activeJob = null
            roundController.cancelJobs()
        }
    }

    suspend fun ensureResolved() {
        withContext(Dispatchers.IO) {
            // Loops because a cancelPending during a round leaves a newer generation that still
            // has to be resolved.
            while (resolvedGeneration != invalidations.get()) {
                mutex.withLock {
                    val generation = invalidations.get()
                    // Another caller may have resolved this generation while this one waited on
                    // the mutex.
                    if (resolvedGeneration == generation) return@withLock
                    // Within 5 s of a failure in the same generation, the stored error is
                    // rethrown; if lastError is null, a new round runs.
                    if (failedGeneration == generation && nanoTime() - failureNanos < BACKOFF_NANOS) {
                        lastError?.let { throw it }
                    }
                    try {
                        inRound(generation) {
                            // With fixedApi false, the seed URL is reused with no source, so
                            // resourceBaseUrl is left alone; with it true, onRefresh runs and then
                            // resolve.
                            val resolution = if (!fixedApi) {
                                val baseUrl = discovery.parseBaseUrl(seedBaseUrl)?.toString()?.trimEnd('/')
                                    ?: throw IOException("Invalid fixed API domain")
                                Resolution(baseUrl, null)
                            } else {
                                onRefresh?.invoke()
                                resolve(generation)
                            }
                            // Checked under lock, so a round superseded during network work cannot
                            // overwrite newer state.
                            synchronized(lock) {
                                checkGeneration(generation)
                                applyResolution(resolution, generation)
                            }
                        }
                    } catch (error: CancellationException) {
                        // Rethrows if this caller was itself cancelled. A cancellation caused only
                        // by a generation bump is swallowed, and the loop retries with the new
                        // generation.
                        currentCoroutineContext().ensureActive()
                        if (closed || generation == invalidations.get()) throw error
                    } catch (error: IOException) {
                        synchronized(lock) {
                            // A failure from a superseded generation is dropped and the loop tries
                            // again.
                            if (generation != invalidations.get()) return@withLock
                            routeSeq += 1
                            // The empty route gets a new seq, so holders of the previous route can
                            // see that it changed.
                            currentRoute = FailedConfig("", routeSeq, generation)
                            lastError = error
                            failedGeneration = generation
                            failureNanos = nanoTime()
                        }
                        throw error
                    }
                }
            }
        }
    }

    // Checks the generation before registering, so a stale round never starts and never replaces
    // activeJob.
    private suspend fun <T> inRound(generation: Long, block: suspend () -> T): T = coroutineScope {
        val job = coroutineContext[Job]!!
        synchronized(lock) {
            checkGeneration(generation)
            activeJob = job
        }
        try {
            block()
        } finally {
            // The identity check keeps a newer round's job from being cleared.
            synchronized(lock) { if (activeJob === job) activeJob = null }
        }
    }

    // Called only under lock after checkGeneration. The resource URL changes only when a source
    // exists and the picked URL differs, with the default used when pickBaseUrl returns null, and
    // onBaseUrlChanged fires only on that change.
    private fun applyResolution(resolution: Resolution, generation: Long) {
        routeSeq += 1
        currentRoute = FailedConfig(resolution.baseUrl, routeSeq, generation)
        store.saveActiveBaseUrl(resolution.baseUrl)
        resolution.source?.let { source ->
            val nextResourceBaseUrl = discovery.pickBaseUrl(source) ?: DEFAULT_RESOURCE_BASE_URL
            if (nextResourceBaseUrl != resourceBaseUrl) {
                resourceBaseUrl = nextResourceBaseUrl
                store.saveActiveResourceBaseUrl(nextResourceBaseUrl)
                onBaseUrlChanged?.invoke(nextResourceBaseUrl)
            }
        }
        lastError = null
        resolvedGeneration = generation
        Logger.info(TAG, "active api base=${resolution.baseUrl}")
    }

    // Returns false without probing when fixedApi is false, the budget is not positive, or
    // canRecover is false. The budget is capped, so 20000 ms becomes 8000 ms, and a timeout yields
    // false.
    suspend fun recover(failed: FailedConfig, budgetMillis: Long) = withContext(Dispatchers.IO) {
        if (!fixedApi || budgetMillis <= 0L || !canRecover()) return@withContext false
        val deadline = Deadline(budgetMillis.coerceAtMost(RECOVERY_CAP_MILLIS))
        val timeout = deadline.remainingMillis()
        withTimeoutOrNull(timeout) { recoverAttempt(failed, deadline) } ?: false
    }

    private suspend fun recoverAttempt(failed: FailedConfig, deadline: Deadline): Boolean = mutex.withLock {
        val generation = invalidations.get()
        // Recovery needs the current generation to be resolved and the failure to have come from
        // that same generation.
        if (!canRecover() || resolvedGeneration != generation || failed.generation != generation) return false
        val current = currentRoute
        if (current.routeKey.isBlank()) return false
        // If the route changed since the failure, the result is true only when it now points at a
        // different URL, so the caller can retry.
        if (failed.seq != current.seq) return failed.baseUrl != current.baseUrl
        if (failed.baseUrl != current.baseUrl) return false
        // Refractory and cooldown state are reset whenever the generation changes.
        if (seenGeneration != generation) {
            seenGeneration = generation
            lastProbeNanos = null
            cooldownUntil.clear()
        }
        val now = nanoTime()
        // Allows at most one probe per 5 s; a probe that ended 3 s ago makes this return false.
        lastProbeNanos?.let { if (now - it < RECOVERY_REFRACTORY_NANOS) return false }
        cooldownUntil.entries.removeAll { it.value <= now }
        // The failing URL is cooled down for 60 s, so alternatives exclude it.
        cooldownUntil[current.baseUrl] = now + RECOVERY_COOLDOWN_NANOS
        return try {
            inRound(generation) { probeRecovery(generation, failed, deadline) }
        } catch (error: CancellationException) {
            currentCoroutineContext().ensureActive()
            if (!closed && generation == invalidations.get()) throw error
            false
        } finally {
            synchronized(lock) {
                // Stamped in finally, so probes that fail or time out also start the refractory
                // gap.
                if (generation == invalidations.get()) lastProbeNanos = nanoTime()
            }
        }
    }

    private suspend fun probeRecovery(
        generation: Long,
        failed: FailedConfig,
        deadline: Deadline,
    ): Boolean {
        val cached = store.loadDomains()
        // The cached list is used only while validity holds. Selecting from it is limited to
        // min(2000, remaining/4) ms, so 8000 ms left gives 2000 ms and 4000 ms left gives 1000 ms.
        var resolution = cached?.takeIf { validity(it, store.domainsSavedAt, nowMs()) }?.let {
            withTimeoutOrNull(minOf(DOMAIN_RECOVERY_SNAPSHOT_CAP_MILLIS, deadline.remainingMillis() / 4)) {
                selectAlternative(it)
            }
        }
        if (resolution == null) {
            val originalRemaining = deadline.remainingMillis()
            val reserved = minOf(DOMAIN_RECOVERY_SNAPSHOT_CAP_MILLIS, originalRemaining / 4)
            // The same reserve is kept back from the fetch: with 6000 ms left, 1500 ms is reserved
            // and the fetch is limited to 4500 ms. A null fetch ends recovery with false.
            val probeDeadline = deadline.limitTo(originalRemaining - reserved)
            val fresh = roundController.fetch(
                minRevision = cached?.revision ?: 0L,
                deadline = probeDeadline,
            ) ?: return false
            if (!canRecover()) return false
            synchronized(lock) {
                checkGeneration(generation)
                store.saveDomains(fresh)
                val currentStillPresent = fresh.apiDomains.any {
                    discovery.parseCandidate(it.baseUrl)?.toString()?.trimEnd('/') == failed.baseUrl
                }
                // If the failed URL is absent from the fresh list, the route is cleared and the
                // generation marked failed, so ensureResolved rethrows this error during the
                // backoff. Selection below may still apply a route.
                if (!currentStillPresent) {
                    routeSeq += 1
                    currentRoute = FailedConfig("", routeSeq, generation)
                    resolvedGeneration = -1L
                    failedGeneration = generation
                    failureNanos = nanoTime()
                    lastError = IOException(
                        "Domain recovery failed: active domain removed from configuration",
                    )
                }
            }
            resolution = selectAlternative(fresh)
        }
        val nextResolution = resolution
        if (nextResolution != null && canRecover()) {
            synchronized(lock) {
                checkGeneration(generation)
                applyResolution(nextResolution, generation)
            }
            return true
        }
        return false
    }

    private suspend fun selectAlternative(response: ClientDomainsResponse): Resolution? {
        // Cooled-down URLs are removed before selection, while validity is checked afterwards on
        // the original response, since selecting may take time.
        val available = response.copy(
            domains = response.domains.filter { entry ->
                !cooldownUntil.containsKey(discovery.parseCandidate(entry.baseUrl)?.toString()?.trimEnd('/'))
            },
        )
        val selected = discovery.select(available) ?: return null
        if (!validity(response, store.domainsSavedAt, nowMs())) return null
        val selectedBaseUrl = discovery.parseCandidate(selected.baseUrl)!!
            .toString()
            .trimEnd('/')
        return Resolution(selectedBaseUrl, response)
    }

    private suspend fun resolve(
        generation: Long,
    ): Resolution {
        val cached = store.loadDomains()
        // The cached revision is passed as the minimum for the fetch, or 0 when nothing is cached.
        val fresh = roundController.fetch(minRevision = cached?.revision ?: 0L)
        synchronized(lock) {
            // A fresh list is saved only if this round's generation is still current.
            checkGeneration(generation)
            fresh?.let { store.saveDomains(it) }
        }
        // Falls back to an unexpired cache. Every IOException thrown here is recorded by
        // ensureResolved as this generation's failure.
        val source = fresh
            ?: cached?.takeIf { validity(it, store.domainsSavedAt, nowMs()) }
            ?: throw IOException("Domain discovery failed: no fresh list or unexpired cache")
        if (fresh == null) {
            Logger.warn(TAG, "configuration entry points unavailable; probing unexpired cached domains")
        }
        val selected = discovery.select(source) ?: throw IOException(
            "Domain discovery failed: no healthy business API domain",
        )
        // Checked again because select may probe long enough for the list to expire.
        if (!validity(source, store.domainsSavedAt, nowMs())) {
            throw IOException("Domain discovery failed: configuration expired during probing")
        }
        val baseUrl = discovery.parseCandidate(selected.baseUrl)!!.toString().trimEnd('/')
        return Resolution(baseUrl, source)
    }

    // Uses whichever resourceBaseUrl the last applied resolution set.
    fun resolveUrl(raw: String): String = UrlResolver.INSTANCE.resolveUrl(raw, resourceBaseUrl)

    // validity compares savedAt and now in milliseconds but expiresAt in seconds, with 0 meaning
    // the list has no expiry of its own. For example, now = 5_000_000 ms gives 5_000 s, so
    // expiresAt 5_000 fails and 5_001 passes.
    companion object {
        private const val TAG = "DomainRouter"
        private const val DEFAULT_RESOURCE_BASE_URL = "https://res.example"
        private const val BACKOFF_NANOS = 5_000_000_000L
        private const val RECOVERY_CAP_MILLIS = 8_000L
        private const val RECOVERY_REFRACTORY_NANOS = 5_000_000_000L
        private const val RECOVERY_COOLDOWN_NANOS = 60_000_000_000L
        private const val DOMAIN_RECOVERY_SNAPSHOT_CAP_MILLIS = 2_000L

        /** A cached domain list is usable if saved within the last day and not past its own expiry. */
        fun validity(source: ClientDomainsResponse, savedAt: Long, now: Long): Boolean =
            savedAt > 0L && now >= savedAt && now - savedAt < 86_400_000L && source.expiresAt >= 0L &&
                (source.expiresAt == 0L || source.expiresAt > now / 1000)
    }

    // A null source marks a seed-based resolution that leaves resourceBaseUrl unchanged.
    private data class Resolution(
        val baseUrl: String,
        val source: ClientDomainsResponse?,
    )
}

// The named-argument copy used by selectAlternative, onto the Java copy.
private fun ClientDomainsResponse.copy(domains: List<ClientDomainItem>) =
    copy(revision, serverTime, domains, expiresAt)
