/*
 * Serves paywall responses from a cache keyed by project key and identifier. Fresh entries are
 * returned directly. Stale or disk-loaded entries are returned at once while a single background
 * refetch per identifier updates them. Misses, and every call while enabled is false, go to the
 * network fetcher, and each non-null result is cached, tracked and has its assets prewarmed.
 * prefetch stores the paywalls embedded in the offerings response, then fetches each remaining
 * tracked identifier one after another on the shared scope. Cache and prewarm failures go to
 * onError instead of being thrown.
 */
package io.beltefen.purchases

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Stale-while-revalidate paywall cache with proactive prefetch of every known paywall.
 *
 * Cache is written **only from successful fetches**.
 */
class PaywallSpeed(
    private val cache: PaywallCache,
    private val projectKey: String,

    // Network fetchers, injected.
    private val fetchPaywall: PaywallFetcher,
    private val fetchOfferings: OfferingsFetcher,
    private val prewarmAssets: AssetPrewarmer = AssetPrewarmer {},

    private val clock: () -> Long = { System.currentTimeMillis() },
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    @Volatile var enabled: Boolean = true,

    // Surfaces cache errors we swallow internally; defaults to no-op.
    private val onError: (identifier: String, Throwable) -> Unit = { _, _ -> },
) {
    /** Known paywall identifiers to prefetch. */
    private val tracked = ConcurrentHashMap.newKeySet<String>()

    /** Identifiers currently being revalidated, so an open can't storm parallel refreshes. */
    private val revalidating = ConcurrentHashMap.newKeySet<String>()

    fun track(identifiers: Collection<String>) {
        // Empty identifiers are dropped so they are never prefetched, and duplicates collapse in
        // the concurrent set.
        identifiers.filter { it.isNotEmpty() }.forEach { tracked.add(it) }
    }

    fun track(identifier: String) {
        if (identifier.isNotEmpty()) tracked.add(identifier)
    }

    // Returns a copy, so later track calls don't change a set already handed out.
    fun trackedIdentifiers(): Set<String> = tracked.toSet()

    /** Cached document if present and fresh; null otherwise. */
    fun cached(identifier: String): PaywallResponse? {
        if (!enabled) return null
        val e = cache.peek(projectKey, identifier) ?: return null
        // A stale entry yields null here, so callers wanting it must use cachedStale or
        // getPaywall.
        return if (cache.isFresh(e)) e.response else null
    }

    /** Cached document regardless of freshness. */
    fun cachedStale(identifier: String): PaywallResponse? {
        if (!enabled) return null
        return cache.peek(projectKey, identifier)?.response
    }

    /**
     * Stale-while-revalidate hot path:
     *  - FRESH hit → return cached, no network, no revalidate.
     *  - STALE hit → return cached instantly; refresh in background.
     *  - MISS → load from disk; if nothing cached, fall back to a blocking network fetch and cache the result.
     */
    suspend fun getPaywall(identifier: String): PaywallResponse? {
        // When disabled the cache is not read, but fetchAndCache still writes a successful result
        // into it; only asset prewarming is skipped.
        if (!enabled) return fetchAndCache(identifier)
        val mem = cache.peek(projectKey, identifier)
        if (mem != null) {
            if (cache.isFresh(mem)) return mem.response
            revalidateInBackground(identifier)
            return mem.response
        }
        // A disk hit's freshness is not checked, so it is served and always revalidated.
        val disk = withContext(ioDispatcher) { cache.load(projectKey, identifier) }
        if (disk != null) {
            revalidateInBackground(identifier)
            return disk.response
        }
        return fetchAndCache(identifier)
    }

    /**
     * Proactive warm: caches the paywalls embedded in the offerings response (and prewarms their assets),
     * then fetches and caches every other tracked paywall.
     */
    fun prefetch(extraIdentifiers: Collection<String> = emptyList()) {
        if (!enabled) return
        track(extraIdentifiers)
        // In the default scope the SupervisorJob keeps this launch's failure from cancelling other
        // launches; uncaught errors are reported under a fixed label.
        scope.launch(CoroutineExceptionHandler { _, e -> onError("__prefetch__", e) }) {
            // Records identifiers stored from offerings so step 2 doesn't fetch them again.
            val satisfiedByOfferings = HashSet<String>()
            // 1) Cache paywalls embedded in offerings.
            runCatching { fetchOfferings.fetch() }.onFailure { onError("__offerings__", it) }
                .onSuccess { offerings ->
                    for (off in offerings.offerings) {
                        val pw = off.paywall ?: continue
                        runCatching {
                            cache.put(projectKey, pw.identifier, pw)
                            track(pw.identifier)
                            // If put throws first, the identifier is not marked satisfied and step
                            // 2 fetches it.
                            satisfiedByOfferings.add(pw.identifier)
                            prewarmDocument(pw.document)
                        }.onFailure { onError(pw.identifier, it) }
                    }
                }
            // 2) Fetch every other tracked paywall.
            for (id in tracked.toSet()) {
                if (id in satisfiedByOfferings) continue
                // A null fetch result leaves the cache unchanged and reports nothing.
                runCatching { fetchAndCache(id) }.onFailure { onError(id, it) }
            }
        }
    }

    private suspend fun fetchAndCache(identifier: String): PaywallResponse? {
        // A null result returns before touching the cache, so any older entry stays; fetcher
        // exceptions propagate to the caller.
        val doc = withContext(ioDispatcher) { fetchPaywall.fetch(identifier) } ?: return null
        runCatching {
            cache.put(projectKey, identifier, doc)
            track(identifier)
            prewarmDocument(doc.document)
        }.onFailure { onError(identifier, it) }
        return doc
    }

    private fun revalidateInBackground(identifier: String) {
        // add returns false if the identifier is present, so two stale opens of the same paywall
        // launch only one refresh.
        if (!revalidating.add(identifier)) return // already in flight
        scope.launch {
            try {
                fetchAndCache(identifier) // best-effort: failure merely keeps serving stale
            } catch (t: Throwable) {
                onError(identifier, t)
            } finally {
                // Clearing even after failure or cancellation lets later stale hits revalidate
                // again.
                revalidating.remove(identifier)
            }
        }
    }

    /** Extract asset URLs from a document and prewarm them; errors are ignored. */
    private fun prewarmDocument(doc: PaywallDocument) {
        if (!enabled) return
        runCatching {
            val urls = collectAssetUrls(doc)
            if (urls.isNotEmpty()) prewarmAssets.prewarm(urls)
        }
    }

    private fun collectAssetUrls(doc: PaywallDocument): List<String> {
        // LinkedHashSet drops repeated URLs, such as a logo equal to the hero image, while keeping
        // header assets first.
        val out = LinkedHashSet<String>()
        doc.header.logoUrl?.let(out::add)
        doc.header.heroImageUrl?.let(out::add)
        val theme = doc.theme
        // The background image counts only for the "image" type, while video and Lottie posters
        // are added whatever the type.
        if (theme.backgroundType == "image") theme.backgroundImage?.url?.let(out::add)
        theme.backgroundVideo?.posterUrl?.let(out::add)
        theme.backgroundLottie?.posterUrl?.let(out::add)
        return out.filter { it.isNotBlank() }
    }

    // As a fun interface it accepts a lambda, and the default AssetPrewarmer {} does nothing.
    fun interface AssetPrewarmer {
        fun prewarm(urls: List<String>)
    }

    fun interface OfferingsFetcher {
        suspend fun fetch(): Offerings
    }

    fun interface PaywallFetcher {
        suspend fun fetch(identifier: String): PaywallResponse?
    }
}
