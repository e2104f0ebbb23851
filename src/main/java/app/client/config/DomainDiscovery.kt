/*
 * Finds user-service domains by fetching a domain configuration and then health-checking its
 * entries. fetch races the bootstrap hosts first. If none of them gives an accepted response in
 * time, it races the CDN configuration files instead. fetchConfigurationUrl accepts only JSON
 * whose revision, expiry and domain list pass its checks. select then races the health URLs that
 * resolveDomain derives from the accepted domains. Every network read goes through fetchBody on
 * the shared httpClient, and every race runs on the IO dispatcher under timeoutMillis, with failed
 * or rejected candidates counting as null.
 */
package app.client.config

import app.log.Logger
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * Discovers usable user-service domains from the bootstrap domain list.
 */
class DomainDiscovery(
    private val client: OkHttpClient = OkHttpClient.Builder().build(),
    private val bootstrapUrls: List<String> = DEFAULT_BOOTSTRAP_URLS,
    private val timeoutMillis: Long = 8000L,
    private val requireHttps: Boolean = true,
    private val cdnConfigUrls: List<String> = CDN_CONFIG_URLS,
) {

    /**
     * Built from the injected client with newBuilder, so it keeps that client's other settings.
     * Redirects are off, so a 3xx answer reaches fetchBody as a non-200 code and gives null, and
     * callTimeout caps each request at timeoutMillis.
     */
    private val httpClient = client.newBuilder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .callTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Keeps domains with a usable health URL, deduplicates them by base URL keeping the first
     * item for each, and limits the result to [MAX_RESOLVED_DOMAIN_COUNT] items.
     */
    fun resolveDomains(
        response: ClientDomainsResponse,
    ): List<ClientDomainItem> {
        // Any item that passed resolveDomain also passes parseCandidate, so the dedup key is
        // always a real URL string; items whose base URLs parse to the same HttpUrl keep only the
        // earlier one.
        return response.apiDomains
            .filter { resolveDomain(it) != null }
            .distinctBy { parseCandidate(it.baseUrl).toString() }
            .take(MAX_RESOLVED_DOMAIN_COUNT)
    }

    /**
     * Returns null unless the base passes parseCandidate and the health path stays on the same
     * scheme, host and port.
     */
    fun resolveDomain(domain: ClientDomainItem): HttpUrl? {
        val base = parseCandidate(domain.baseUrl)
            ?: return null
        // A blank path falls back to DEFAULT_HEALTH_PATH. Paths that do not start with a single
        // "/" or that contain a backslash are rejected, since a path like "//other.host/x" would
        // resolve against a different host.
        val healthPath = domain.healthCheckPath
            .trim()
            .ifBlank { DEFAULT_HEALTH_PATH }
            .takeIf { it.startsWith("/") && !it.startsWith("//") && '\\' !in it }
            ?: return null
        val healthUrl = base.resolve(healthPath)
            ?: return null
        // Re-checks the resolved URL against the base, so a path that changes scheme, host or
        // port, or that adds a fragment such as "/user/healthz#x", is rejected.
        if (healthUrl.scheme != base.scheme ||
            healthUrl.host != base.host ||
            healthUrl.port != base.port ||
            healthUrl.fragment != null
        ) {
            return null
        }
        return healthUrl
    }

    /**
     * Adds the host allow-list on top of the shape checks in parseBaseUrl.
     */
    fun parseCandidate(raw: String): HttpUrl? {
        val url = parseBaseUrl(raw) ?: return null
        return url.takeIf { isAllowedHost(url.host) }
    }

    fun parseBaseUrl(raw: String): HttpUrl? {
        val url = ClientDomainItem.normalizeBaseUrl(raw).toHttpUrlOrNull()
            ?: return null
        return url.takeIf {
            (!requireHttps || it.isHttps) &&
                it.username.isEmpty() &&
                it.password.isEmpty() &&
                it.encodedPath == "/" &&
                it.query == null &&
                it.fragment == null
        }
    }

    suspend fun fetch(
        cachedRevision: Long,
        now: Long,
        deadline: Deadline,
    ): ClientDomainsResponse? {
        // The outer timeout uses the remaining time of the deadline returned by
        // limitTo(timeoutMillis); when it elapses, the whole fetch returns null.
        val boundedDeadline = deadline.limitTo(timeoutMillis)
        return withTimeoutOrNull(boundedDeadline.remainingMillis()) {
            // Leave part of the remaining time for the CDN fallback when there is one.
            val bootstrapTimeout = if (cdnConfigUrls.isEmpty()) {
                boundedDeadline.remainingMillis()
            } else {
                // With a CDN list, bootstrap gets half the remaining time, capped at 4000 ms: 8000
                // ms remaining gives 4000, and 6000 gives 3000, leaving the rest for the CDN race.
                minOf(4000L, boundedDeadline.remainingMillis() / 2)
            }
            val bootstrapConfig = withTimeoutOrNull(bootstrapTimeout) {
                fetchFrom(
                    bootstrapUrls,
                    cachedRevision,
                    now,
                    bootstrapUrls.size,
                )
            }
            // A null here covers both a bootstrap timeout and every bootstrap host failing or
            // being rejected.
            bootstrapConfig ?: run {
                // Throws if the outer timeout has already fired, so the CDN race does not start.
                coroutineContext.ensureActive()
                race(
                    cdnConfigUrls.distinct(),
                    RACE_CONCURRENCY,
                    NewerConfigPicker,
                ) { cdnConfigUrl ->
                    val url = cdnConfigUrl.toHttpUrlOrNull()
                        ?: return@race null
                    if (requireHttps && !url.isHttps) {
                        return@race null
                    }
                    // Unlike bootstrap URLs, a CDN URL may carry a path and query because it names
                    // a file; only its scheme, credentials and fragment are checked.
                    if (url.username.isNotEmpty() || url.password.isNotEmpty() || url.fragment != null) {
                        return@race null
                    }
                    fetchConfigurationUrl(
                        url = url.toString(),
                        cachedRevision = cachedRevision,
                        now = now,
                    )
                }
            }
        }
    }

    /**
     * Every result, nulls included, reaches reportResult from a worker coroutine on the IO
     * dispatcher; a probe that is cancelled does not report.
     */
    suspend fun fetchFrom(
        bootstrapUrls: List<String>,
        cachedRevision: Long,
        now: Long,
        maxConcurrency: Int = 3,
        reportResult: (String, ClientDomainsResponse?) -> Unit = { _, _ -> },
    ): ClientDomainsResponse? {
        // When called from fetch, maxConcurrency equals the list size, so every bootstrap host is
        // probed at once; duplicates are removed before racing.
        return race(
            bootstrapUrls.distinct(),
            maxConcurrency,
            HigherRevisionPicker,
        ) { bootstrapUrl ->
            val source = fetchFromUrl(bootstrapUrl, cachedRevision, now)
            reportResult(bootstrapUrl, source)
            source
        }
    }

    suspend fun fetchFromUrl(
        bootstrapUrl: String,
        cachedRevision: Long,
        now: Long,
    ): ClientDomainsResponse? {
        val baseUrl = parseBaseUrl(bootstrapUrl)
            ?: return null
        return fetchConfigurationUrl(
            url = "${baseUrl.toString().trimEnd('/')}/user/api/v1/client/domains",
            cachedRevision = cachedRevision,
            now = now,
        )
    }

    private suspend fun fetchConfigurationUrl(
        url: String,
        cachedRevision: Long,
        now: Long,
    ): ClientDomainsResponse? {
        return try {
            val body = fetchBody(url)
                ?: return null
            val json = JSONObject(body)
            // Requires an explicit "code" of 0; a missing code reads as -1 and is rejected.
            if (json.optInt("code", -1) != 0) {
                return null
            }
            val data = json.optJSONObject("data")
                ?: return null
            if (!data.has("revision") || data.optJSONArray("domains") == null) {
                return null
            }
            // Fails the parse when the values are not numeric.
            data.getLong("revision")
            // expires_at is optional, and only its presence triggers the numeric check.
            if (data.has("expires_at")) {
                data.getLong("expires_at")
            }
            val response = ClientDomainsResponse.fromJson(data)
            response
                .takeIf {
                    // expires_at is in seconds while now is in milliseconds: with now = 5_000_000,
                    // expiresAt must exceed 5000, and 0 means no expiry. A revision equal to
                    // cachedRevision is still accepted, and a response with no resolvable domain
                    // is dropped.
                    it.revision >= cachedRevision &&
                        it.revision >= 0L &&
                        it.expiresAt >= 0L &&
                        (it.expiresAt == 0L || it.expiresAt > now / 1000) &&
                        resolveDomains(it).isNotEmpty()
                }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the race is not swallowed as an ordinary failure.
            throw e
        } catch (e: Exception) {
            Logger.v(
                "DomainDiscovery",
                "configuration failed: $url (${e.message})",
            )
            null
        }
    }

    /**
     * Probes [candidates] with at most [maxConcurrency] workers and returns the first non-null
     * result, combined through [compare] with any further results that are already available.
     */
    private suspend fun <T, R> race(
        candidates: List<T>,
        maxConcurrency: Int,
        compare: (R, R) -> R = { first, _ -> first },
        probe: suspend (T) -> R?,
    ): R? {
        // timeoutMillis applies to each race, on top of any timeout the caller set; on expiry the
        // race gives null.
        return withContext(Dispatchers.IO) {
            withTimeoutOrNull(timeoutMillis) {
                coroutineScope<R?> {
                    if (candidates.isEmpty()) return@coroutineScope null
                    // Both channels are sized to the candidate count, so trySend here and send in
                    // the workers never suspend or fail. Closing pending lets each worker's loop
                    // end once the queue is drained.
                    val pending = Channel<T>(candidates.size)
                    candidates.forEach { pending.trySend(it) }
                    pending.close()
                    val completed = Channel<R?>(candidates.size)
                    // Starts min(maxConcurrency, size) workers that pull from the shared queue;
                    // for example, 5 candidates with concurrency 2 give 2 workers taking items in
                    // turn.
                    val workers = List(minOf(maxConcurrency, candidates.size)) {
                        launch {
                            for (candidate in pending) {
                                val source = try {
                                    probe(candidate)
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (e: Exception) {
                                    Logger.v(
                                        "DomainDiscovery",
                                        "candidate failed: $candidate (${e.message})",
                                    )
                                    null
                                }
                                // Nulls are sent too, so the collector can count exactly one
                                // result per candidate.
                                completed.send(source)
                            }
                        }
                    }
                    try {
                        // Receives once per candidate and skips nulls; if every candidate gives
                        // null, the loop finishes and the race returns null.
                        repeat(candidates.size) {
                            val source = completed.receive() ?: return@repeat
                            var best: R = source
                            while (true) {
                                // Drains only results that are already buffered, without waiting;
                                // tryReceive fails when the channel is empty, which ends the
                                // drain, and nulls are ignored.
                                val next = completed.tryReceive()
                                if (next.isFailure) break
                                next.getOrNull()?.let { best = compare(best, it) }
                            }
                            return@coroutineScope best
                        }
                        null
                    } finally {
                        // Cancels the remaining workers and both channels on every exit, including
                        // the early return and a timeout, so in-flight probes stop.
                        workers.forEach { it.cancel() }
                        pending.cancel()
                        completed.cancel()
                    }
                }
            }
        }
    }

    /**
     * Returns the first base URL of [source]'s domains that passes [parseCandidate],
     * without trailing slashes.
     */
    fun firstUsableBaseUrl(source: ClientDomainsResponse): String? {
        // Iterates domains rather than the apiDomains that resolveDomains uses, and returns null
        // if no base URL passes.
        return source.domains.firstNotNullOfOrNull {
            parseCandidate(it.baseUrl)?.toString()?.trimEnd('/')
        }
    }

    /** The resource base URL: the first resource domain of [source] (by priority), normalised. */
    fun pickBaseUrl(source: ClientDomainsResponse): String? =
        source.resourceDomains.firstOrNull()?.let { ClientDomainItem.normalizeBaseUrl(it.baseUrl) }

    /**
     * Probes the health URLs of the resolved domains concurrently and returns the first domain
     * that answers as a healthy user service.
     */
    suspend fun select(
        response: ClientDomainsResponse,
    ): ClientDomainItem? {
        // Uses the default compare, which keeps the first non-null result, so the winner is
        // whichever healthy domain answers first.
        return race(resolveDomains(response), MAX_RESOLVED_DOMAIN_COUNT) { domain ->
            val healthUrl = resolveDomain(domain)
                ?: return@race null
            val body = fetchBody(healthUrl.toString())
                ?: return@race null
            if (isHealthyUserResponse(body)) domain else null
        }
    }

    /**
     * Wraps OkHttp's asynchronous call in a cancellable suspension. It gives null for a non-200
     * code or a missing or oversized body, and throws for transport failures.
     */
    private suspend fun fetchBody(
        url: String,
    ): String? {
        return suspendCancellableCoroutine { continuation ->
            val call = httpClient.newCall(
                Request.Builder().url(url).get().build(),
            )
            // Cancelling the coroutine also cancels the HTTP call.
            continuation.invokeOnCancellation {
                call.cancel()
            }
            call.enqueue(
                object : Callback {
                    override fun onResponse(call: Call, response: Response) {
                        try {
                            val body = response.use {
                                if (it.code != 200) {
                                    null
                                } else {
                                    it.body?.let { responseBody ->
                                        // Bodies larger than 256 KiB are ignored.
                                        val source = responseBody.source()
                                        // Buffers up to one byte past the limit. A body of exactly
                                        // 262,144 bytes is read in full, while a larger one leaves
                                        // at least 262,145 bytes in the buffer and gives null.
                                        source.request(262_145L)
                                        if (source.buffer.size <= 262_144L) {
                                            source.readUtf8()
                                        } else {
                                            null
                                        }
                                    }
                                }
                            }
                            // After cancellation the continuation must not be resumed, so the
                            // result is dropped.
                            if (!continuation.isCancelled) {
                                continuation.resume(body)
                            }
                        } catch (e: Exception) {
                            if (!continuation.isCancelled) {
                                continuation.resumeWithException(e)
                            }
                        }
                    }

                    override fun onFailure(call: Call, e: IOException) {
                        if (!continuation.isCancelled) {
                            continuation.resumeWithException(e)
                        }
                    }
                },
            )
        }
    }

    companion object {
        /**
         * Caps both the output of resolveDomains and the concurrency of select.
         */
        private const val MAX_RESOLVED_DOMAIN_COUNT = 32
        private const val DEFAULT_HEALTH_PATH = "/user/healthz"
        val DEFAULT_BOOTSTRAP_URLS = listOf(
            "https://node-a.example",
            "https://node-b.example",
            "https://node-c.example",
            "https://api.node-d.example",
            "https://node-e.example",
        )
        /**
         * Each CDN host gets the same fixed file path appended.
         */
        val CDN_CONFIG_URLS = listOf(
            "https://cdn-a.example",
            "https://cdn-b.example",
        ).map { "$it/admin-assets/2026-10-19/20261019_cc869633-0536-4a19-ad12-95170dcbdaae.txt" }

        private const val RACE_CONCURRENCY = 2
        /**
         * Both pickers keep the higher revision, and on a tie they keep the result that arrived
         * first.
         */
        private val NewerConfigPicker = { first: ClientDomainsResponse, second: ClientDomainsResponse ->
            if (second.revision > first.revision) second else first
        }
        private val HigherRevisionPicker = { first: ClientDomainsResponse, second: ClientDomainsResponse ->
            if (second.revision > first.revision) second else first
        }

        /**
         * Any JSON parse failure counts as unhealthy instead of being thrown.
         */
        fun isHealthyUserResponse(raw: String): Boolean {
            return runCatching {
                val json = JSONObject(raw)
                json.optString("service") == "user" && json.optString("status") == "ok"
            }.getOrElse { false }
        }

        /**
         * A trailing dot and letter case are ignored, so "Node-A.Example." matches
         * "node-a.example"; the set also includes hosts that are not in the default bootstrap
         * list.
         */
        fun isAllowedHost(host: String): Boolean {
            return host.trimEnd('.').lowercase() in setOf(
                "node-a.example",
                "node-b.example",
                "node-c.example",
                "api.node-d.example",
                "node-e.example",
                "node-f.example",
                "node-g.example",
                "node-h.example",
                "node-i.example",
                "node-j.example",
            )
        }
    }
}
