/*
 * Obtains the client domain configuration by probing, in order, an optional fixed fallback host,
 * up to three stored seed hosts, and finally the discovery's built-in entry points, all inside one
 * deadline. After a round returns, hosts that are not yet confirmed are reprobed in a background
 * job. Each result is merged into a seed list of at most three hosts, which is written back to the
 * store. A generation counter, read and changed under `lock`, ties each round and its background
 * job to the latest `fetch`. Starting a new `fetch`, or calling `cancelJobs` or `close`,
 * invalidates that work.
 */
package app.client.config

import app.bridge.FailureLogger
import app.bridge.ScopesKt.createScope
import app.log.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/**
 * 管理本地 seed 域名：依次探测固定 fallback、本地 seed 与内置入口获取客户端域名配置，
 * 并在后台补测远程下发的候选后更新 seed 列表。
 */
internal class SeedDomainManager(
    private val store: ClientConfigStore,
    private val discovery: DomainDiscovery,
    scope: CoroutineScope? = null,
    private val nowMs: () -> Long = System::currentTimeMillis,
    private val budgetMs: Long = 8_000L,
    private val probeTimeoutMs: Long = 4_000L,
    private val backgroundTimeoutMs: Long = 8_000L,
    private val fallbackHost: String? = null,
) {
    private companion object {
        const val TAG = "SeedDomainManager"
        // 固定 fallback 的最长探测时间。
        const val HOST_SEED_TIMEOUT_MS = 2_000L
    }

    private val lock = Any()
    /**
     * Child of a new SupervisorJob parented to the caller's Job, if one was given. A failed
     * background probe job is passed to the failure logger and does not cancel its siblings.
     */
    private val scope = createScope(SupervisorJob(scope?.coroutineContext?.get(Job)), Dispatchers.IO, FailureLogger.INSTANCE::logFailure)

    /**
     * Bumped by each `cancelJobs` call. Work that captured an older value drops its results
     * instead of publishing them.
     */
    private var generation = 0L
    private var closed = false
    private var seedJob: Job? = null
    private var discoveryJob: Job? = null

    /**
     * 停止 seed discovery 与后台补测，并取消内部作用域。
     */
    fun close() {
        synchronized(lock) {
            closed = true
            cancelJobs()
            scope.cancel()
        }
    }

    /** 探测 seed 并返回获取到的客户端域名配置；失败或超时返回 null。 */
    suspend fun fetch(
        minRevision: Long,
        deadline: Deadline = Deadline(budgetMs),
    ): ClientDomainsResponse? = coroutineScope {
        // Recorded so that a later `fetch` or `cancelJobs` can cancel this call.
        val currentJob = coroutineContext[Job]!!
        // Cancelling first bumps the generation, so the value captured here belongs to this call
        // alone.
        val currentGeneration = synchronized(lock) {
            if (closed) throw CancellationException("Seed manager closed")
            cancelJobs()
            seedJob = currentJob
            generation
        }
        try {
        fetchRound(minRevision, deadline.limitTo(budgetMs), currentGeneration)
        } finally {
            synchronized(lock) {
                // The identity check stops this call from clearing a newer call's job.
                if (seedJob === currentJob) seedJob = null
            }
        }
    }

    private fun checkGeneration(generation: Long) {
        // Reads shared state, so callers hold `lock` when they call it.
        if (closed || generation != this.generation) {
            throw CancellationException("Seed discovery invalidated")
        }
    }

    private suspend fun fetchRound(
        minRevision: Long,
        deadline: Deadline,
        generation: Long,
    ): ClientDomainsResponse? {
        currentCoroutineContext().ensureActive()
        if (deadline.remainingMillis() <= 0L) return null

        // Seed hosts are normalized and deduplicated before the first three are taken. Unparseable
        // entries are dropped from this round and from the list that is published.
        val seeds = store.loadSeedDomains().mapNotNull { seed ->
            discovery.parseCandidate(seed.host)?.let { seed.copy(host = it.toString().trimEnd('/')) }
        }.distinctBy(SeedEntry::host)
        val attempted = seeds.take(3)
        // null = 尚未尝试；-1 = 已尝试但失败；>=0 = 已尝试且成功。
        val revisions = ConcurrentHashMap<String, Long>()
        val accepted = ConcurrentHashMap<String, ClientDomainsResponse>()
        val fixedFallback = fallbackHost
            ?.takeUnless(String::isBlank)
            ?.let(discovery::parseBaseUrl)
            ?.toString()
            ?.trimEnd('/')

        // 整轮探测受 deadline 剩余时间限制，超时视为无结果。
        val initial = withTimeoutOrNull(deadline.remainingMillis()) {
            probeSeeds(minRevision, deadline, generation, attempted, revisions, accepted, fixedFallback)
        }

        currentCoroutineContext().ensureActive()
        synchronized(lock) {
            checkGeneration(generation)
            // Found by object identity, so this is null when the result came from the built-in
            // entry or from a fixed fallback that is not a stored seed.
            val adopted = accepted.entries.firstOrNull { (_, response) -> response === initial }?.key
            // The hosts listed in the response's websocket domains become candidates for the seed
            // list, capped at 32.
            val remoteFallback = initial?.websocketDomains.orEmpty().mapNotNull { item ->
                discovery.parseCandidate(item.baseUrl)?.toString()?.trimEnd('/')
            }.distinct().take(32)
            val tested = mutableMapOf<String, Boolean>()
            // A host that succeeded with a revision below the adopted one (or below `minRevision`
            // with no result) is left out. It stays untested and is probed again in the
            // background. Example: the result is at revision 10 and a host answered 7, so that
            // host is skipped.
            revisions.forEach { (host, revision) ->
                // -1 代表已尝试但失败：记为失败，不参与 revision 比较。
                if (revision != -1L && revision < (initial?.revision ?: minRevision)) return@forEach
                tested[host] = revision != -1L
            }

            publishSeeds(attempted, remoteFallback, tested, adopted)

            val untested = (attempted.map(SeedEntry::host) + remoteFallback)
                .distinct()
                .filter { host -> host !in tested }
            // Everything is already known, so no background job is started.
            if (untested.isEmpty()) return initial
            // 后台补测尚未测试的 host，并按结果重新发布 seed 列表。
            discoveryJob = scope.launch {
                withTimeoutOrNull(backgroundTimeoutMs) {
                    coroutineScope {
                        val semaphore = Semaphore(8)
                        untested.forEach { host ->
                            launch {
                                val response = semaphore.withPermit {
                                    // With the defaults this is min(4000, 4000) = 4000 ms per
                                    // host. Up to 8 hosts run at once.
                                    val timeout = minOf(probeTimeoutMs, budgetMs / 2)
                                    withTimeoutOrNull(timeout) {
                                        discovery.fetchFromUrl(host, initial?.revision ?: minRevision, nowMs())
                                    }
                                }
                                currentCoroutineContext().ensureActive()
                                synchronized(lock) {
                                    // `tested` is shared by the probe coroutines, but it is only
                                    // changed under `lock` and only while the generation still
                                    // matches.
                                    if (generation == this@SeedDomainManager.generation) {
                                        tested[host] = response != null
                                        publishSeeds(attempted, remoteFallback, tested, adopted)
                                    }
                                }
                            }
                        }
                    }
                }
                currentCoroutineContext().ensureActive()
                synchronized(lock) {
                    if (generation == this@SeedDomainManager.generation) {
                        // Hosts still unanswered at backgroundTimeoutMs are recorded as failed, so
                        // each of them gets a failure count and retry time.
                        untested.forEach { host -> tested.putIfAbsent(host, false) }
                        publishSeeds(attempted, remoteFallback, tested, adopted)
                    }
                }
            }
            return initial
        }
    }

    private suspend fun probeSeeds(
        minRevision: Long,
        deadline: Deadline,
        generation: Long,
        attempted: List<SeedEntry>,
        revisions: ConcurrentHashMap<String, Long>,
        accepted: ConcurrentHashMap<String, ClientDomainsResponse>,
        fixedFallback: String?,
    ): ClientDomainsResponse? {
        // 1. 先探测固定 fallback，最多等待 2s 或剩余时间的 1/4。
        if (fixedFallback != null) {
            // Example: with 6000 ms left the limit is min(2000, 1500) = 1500 ms.
            val timeout = minOf(HOST_SEED_TIMEOUT_MS, deadline.remainingMillis() / 4)
            val fixed = withTimeoutOrNull(timeout) {
                discovery.fetchFromUrl(fixedFallback, minRevision, nowMs())
            }
            currentCoroutineContext().ensureActive()
            synchronized(lock) { checkGeneration(generation) }
            // 仅当固定 fallback 也是本地 seed 时才记录其结果。
            val canPersist = attempted.any { seed -> seed.host == fixedFallback }
            if (canPersist) {
                revisions[fixedFallback] = fixed?.revision ?: -1L
                if (fixed != null) accepted[fixedFallback] = fixed
            }
            // A successful fixed fallback is returned even when it is not a stored seed and so is
            // not recorded.
            if (fixed != null) return fixed
            Logger.warn(TAG, "host seed unavailable; using SDK discovery")
        }

        // 2. 探测其余本地 seed。
        val managed = attempted.filter { seed -> seed.host != fixedFallback }
        if (managed.isNotEmpty()) {
            // With the default 8000 ms budget this is min(4000, 4000) = 4000 ms for all the
            // remaining seeds together.
            val timeout = minOf(probeTimeoutMs, deadline.remainingMillis() / 2)
            val discoveredOrNull = withTimeoutOrNull(timeout) {
                discovery.fetchFrom(managed.map(SeedEntry::host), minRevision, nowMs()) { host, response ->
                    revisions[host] = response?.revision ?: -1L
                    response?.let { accepted[host] = it }
                }
            }
            if (discoveredOrNull != null) return discoveredOrNull
        }

        // 3. 本地 seed 全部失败时回退到内置入口。
        currentCoroutineContext().ensureActive()
        synchronized(lock) { checkGeneration(generation) }
        // Seeds that never reported, for example because of a timeout, count as failed. Entries
        // already recorded keep their value.
        attempted.forEach { seed -> revisions.putIfAbsent(seed.host, -1L) }
        Logger.warn(
            TAG,
            if (attempted.isEmpty()) "no local seeds; using built-in entry points" else "all local seeds unavailable; using built-in entry points",
        )
        // The built-in entry gets whatever time remains on the round's deadline.
        return discovery.fetch(minRevision, nowMs(), deadline)
    }

    /**
     * Also called from `fetch` and `close` while they hold `lock`. This works because JVM monitors
     * are reentrant.
     */
    fun cancelJobs() {
        synchronized(lock) {
            generation += 1
            seedJob?.cancel()
            seedJob = null
            discoveryJob?.cancel()
            discoveryJob = null
        }
    }

    private fun publishSeeds(
        attempted: List<SeedEntry>,
        remoteFallback: List<String>,
        tested: Map<String, Boolean>,
        adopted: String?,
    ) {
        val now = nowMs()
        val attemptedByHost = attempted.associateBy(SeedEntry::host)
        // Starts from the stored seeds in stored order. Remote hosts are merged into this list
        // before it is ranked.
        val published = attempted.map(SeedEntry::host).toMutableList()
        // 每次发布最多替换一个本地 seed。
        var replacedHostSeed = false
        // Only remote hosts that succeeded are considered. A host is appended while the list has
        // fewer than 3 entries. Otherwise it replaces the last failed host that is not the adopted
        // one. If there is none, it may replace one stored seed that is neither adopted nor listed
        // remotely, but only when every stored seed succeeded, and at most once per publish.
        remoteFallback
            .filter { host -> tested[host] == true }
            .forEach { host ->
                when {
                    host in published -> Unit
                    published.size < 3 -> published += host
                    else -> {
                        val replaceable = published.indexOfLast { existing ->
                            existing != adopted && tested[existing] == false
                        }
                        if (replaceable >= 0) {
                            published[replaceable] = host
                        } else if (!replacedHostSeed && attempted.all { seed -> tested[seed.host] == true }) {
                            val candidate = published.indexOfLast { existing ->
                                attemptedByHost.containsKey(existing) && existing != adopted && existing !in remoteFallback
                            }
                            if (candidate >= 0) {
                                published[candidate] = host
                                replacedHostSeed = true
                            }
                        }
                    }
                }
            }
        // Confirmed hosts sort first, untested hosts next, and failed hosts last.
        val memberRank = fun(host: String) = when (tested[host]) {
            true -> 0
            null -> 1
            false -> 2
        }
    val comparator = compareBy(memberRank).thenBy { host ->
        // 同档按远程下发顺序排列，不在其中的排在最后。
        remoteFallback.indexOf(host).takeIf { it >= 0 } ?: Int.MAX_VALUE
    }
    val sorted = published.sortedWith(comparator)
        // A success resets the entry and its failure count. A failure adds one to the count,
        // capped at Int.MAX_VALUE, and sets a retry time 60 s ahead. An untested host keeps its
        // previous entry, or a fresh entry if it came from the remote list.
        val domains = sorted.take(3).map { host ->
            val previous = attemptedByHost[host] ?: SeedEntry(host = host, updatedAt = now)
            when (tested[host]) {
                true -> SeedEntry(host = host, updatedAt = now)
                false -> previous.copy(
                    failures = (previous.failures + 1L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
                    retryAt = now + 60_000L,
                )
                null -> previous
            }
        }
        // The store is only written when the computed list differs from the stored one.
        if (domains != store.loadSeedDomains()) store.saveSeedDomains(domains)
    }

}
