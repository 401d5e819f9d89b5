package io.beltefen.purchases

import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import coil.Coil
import io.beltefen.purchases.standin.BackendStandIn
import java.io.File
import java.net.ServerSocket
import java.util.Collections
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The paywall cache, prefetch, prewarm and foreground prefetch through Purchases. */
@RunWith(RobolectricTestRunner::class)
class PaywallCacheTest {
    private val backend = BackendStandIn().start()
    private val errors: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /**
     * quietSpeed with an onError that records only the identifier, which the tests match against.
     */
    private val speed = quietSpeed.copy(onError = { id, _ -> errors += id })
    /**
     * The folder the disk store is expected to write to; tests list and overwrite its files
     * directly.
     */
    private val cacheDir = File(RuntimeEnvironment.getApplication().cacheDir, "beltefen-paywalls")

    @After
    fun stop() = backend.close()

    private fun fetches(identifier: String) = backend.requests.count { it == "GET /v1/paywalls/by-identifier/$identifier" }

    private fun eventually(condition: () -> Boolean) {
        // Polls for up to five seconds, idling the main looper each round so posted work runs, and
        // fails with a message on timeout.
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "condition not met in time" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun aMissIsFetchedAndCachedAndAFreshHitMakesNoRequest() = runBlocking {
        val purchases = configure(backend.baseUrl, speedConfig = speed)
        val fetched = purchases.getPaywall("winback")
        assertSame(fetched, purchases.getPaywall("winback"))
        assertSame(fetched, purchases.getCachedPaywall("winback"))
        assertEquals(1, fetches("winback"))
    }

    @Test
    fun aStaleHitIsServedAtOnceAndRefetchedInTheBackground() = runBlocking {
        // A TTL of 0 makes every entry stale as soon as it is written, since isFresh needs now −
        // fetchedAt < 0, which never holds.
        val purchases = configure(backend.baseUrl, speedConfig = speed.copy(cacheTtlMillis = 0))
        val first = purchases.getPaywall("main")
        // getCachedPaywall returns only a fresh entry; getCachedPaywallStale returns whatever is
        // in memory.
        assertNull(purchases.getCachedPaywall("main"))
        assertSame(first, purchases.getCachedPaywallStale("main"))
        // The stale entry is returned at once. The background refetch then shows as a second
        // request and a replaced entry.
        assertSame(first, purchases.getPaywall("main"))
        eventually { fetches("main") == 2 && purchases.getCachedPaywallStale("main") !== first }
    }

    @Test
    fun anEntryOnlyOnDiskIsServedAndRevalidated() = runBlocking {
        // Each configure gives an instance with an empty memory map, but the same disk folder.
        val cached = configure(backend.baseUrl, speedConfig = speed).getPaywall("main")
        val fresh = configure(backend.baseUrl, speedConfig = speed)
        // The stale read looks only in memory, while loadCachedPaywall falls back to the disk
        // entry.
        assertNull(fresh.getCachedPaywallStale("main"))
        assertEquals(cached, fresh.loadCachedPaywall("main"))
        val restarted = configure(backend.baseUrl, speedConfig = speed)
        // The disk entry is served, then revalidated by a second fetch.
        assertEquals(cached, restarted.getPaywall("main"))
        eventually { fetches("main") == 2 }
    }

    @Test
    fun withSpeedDisabledReadsGiveNullAndEveryCallGoesToTheNetwork() = runBlocking {
        val purchases = configure(backend.baseUrl, speedConfig = speed)
        purchases.getPaywall("main")
        // With speed off, every cached read is null and every getPaywall goes to the network: one
        // fetch before plus two after make three.
        purchases.setPaywallSpeedEnabled(false)
        assertNull(purchases.getCachedPaywall("main"))
        assertNull(purchases.getCachedPaywallStale("main"))
        assertNull(purchases.loadCachedPaywall("main"))
        purchases.getPaywall("main")
        purchases.getPaywall("main")
        assertEquals(3, fetches("main"))
        // Disabled at configure, the disk entry written earlier is not read either.
        val disabled = configure(backend.baseUrl, speedConfig = speed.copy(enabled = false))
        assertNull(disabled.loadCachedPaywall("main"))
    }

    @Test
    fun prefetchOnConfigureStoresOfferingsPaywallsThenFetchesOtherTrackedIds() {
        // Prefetch requests the offerings once. main comes with them and is stored without a fetch
        // of its own, while winback needs one.
        val purchases = configure(backend.baseUrl, speedConfig = speed.copy(prefetchOnConfigure = true, prefetchIdentifiers = listOf("winback", "main")))
        eventually { purchases.getCachedPaywall("winback") != null }
        assertNotNull(purchases.getCachedPaywall("main"))
        assertEquals(0 to 1, fetches("main") to fetches("winback"))
        assertEquals(1, backend.requests.count { it.endsWith("/offerings") })
    }

    @Test
    fun prefetchFailuresGoToOnErrorWithTheId() {
        val closedPort = ServerSocket(0).use { it.localPort }
        // Against a refused port, each prefetch failure goes to onError: main under its
        // identifier, the offerings under __offerings__.
        configure("http://127.0.0.1:$closedPort", speedConfig = speed).prefetchPaywalls(listOf("main"))
        eventually { errors.contains("main") }
        assertTrue(errors.toString(), errors.contains("__offerings__"))
    }

    @Test
    fun invalidationRemovesOneProjectsEntryAndInvalidateAllClearsEverything() = runBlocking {
        val first = configure(backend.baseUrl, speedConfig = speed)
        // A second project key on the same backend and folder; its cache keys differ, so it starts
        // without main.
        val second = Purchases.configure(RuntimeEnvironment.getApplication(), "other-key", null, backend.baseUrl, speed)
        first.getPaywall("main")
        first.getPaywall("winback")
        assertNull(second.loadCachedPaywall("main"))
        second.getPaywall("main")
        first.invalidatePaywallCache("main")
        assertNull(first.getCachedPaywallStale("main"))
        // A new instance of the first project must not find main on disk either.
        assertNull(configure(backend.baseUrl, speedConfig = speed).loadCachedPaywall("main"))
        assertNotNull(first.getCachedPaywall("winback"))
        // Invalidation is per project and identifier, so first's winback and second's main
        // survive.
        assertNotNull(second.getCachedPaywall("main"))
        first.invalidateAllPaywallCache()
        assertNull(first.getCachedPaywall("winback"))
        // invalidateAll clears the memory map and the whole store, leaving the folder empty for
        // both projects.
        assertEquals(emptyList<File>(), cacheDir.listFiles()!!.toList())
    }

    @Test
    fun aCorruptCacheFileIsReportedAndTreatedAsAMiss() = runBlocking {
        configure(backend.baseUrl, speedConfig = speed).getPaywall("main")
        // Only main was fetched, so the folder holds a single file, overwritten here with invalid
        // JSON.
        cacheDir.listFiles()!!.single().writeText("{not json")
        val restarted = configure(backend.baseUrl, speedConfig = speed)
        assertEquals("main", restarted.getPaywall("main")!!.identifier)
        assertEquals(2, fetches("main"))
        // The decode failure is reported under the store key, projectKey:main, and the paywall is
        // fetched again.
        assertTrue(errors.single().endsWith(":main"))
    }

    @Test
    fun assetsOfACachedPaywallArePrewarmedThroughCoil() = runBlocking {
        // Caches winback on disk with prewarm off, so the prewarming instance below meets it as a
        // disk hit.
        configure(backend.baseUrl, speedConfig = speed.copy(prewarmAssets = false)).getPaywall("winback")
        val purchases = configure(backend.baseUrl, speedConfig = speed.copy(prewarmAssets = true))
        purchases.getPaywall("main")
        purchases.getPaywall("winback")
        val assets = listOf("logo", "hero", "poster").map { "${backend.baseUrl}/assets/$it.png" }
        val diskCache = Coil.imageLoader(RuntimeEnvironment.getApplication()).diskCache!!
        // Waits until Coil's disk cache holds each asset URL; a missing entry gives a null
        // snapshot.
        eventually { assets.all { url -> diskCache.openSnapshot(url)?.use { true } == true } }
        // Each of the three assets is requested exactly once.
        assertEquals(3, backend.requests.count { it.startsWith("GET /assets/") })
    }

    @Test
    fun aProcessStartTriggersAPrefetch() {
        val lifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // Observer count before configure; registration is posted to the main looper, so the count
        // only rises after idle.
        val observers = lifecycle.observerCount
        val purchases = configure(backend.baseUrl, speedConfig = speed.copy(prefetchOnForeground = true, prefetchIdentifiers = listOf("winback")))
        assertEquals(observers, lifecycle.observerCount)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(observers + 1, lifecycle.observerCount)
        // Registering alone prefetches nothing; only ON_START does.
        assertEquals(0, fetches("winback"))
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START)
        try {
            // Waits for winback and for main, which comes with the offerings.
            eventually { purchases.getCachedPaywall("winback") != null && purchases.getCachedPaywall("main") != null }
        } finally {
            // Stops the shared process lifecycle again so later tests don't start in the started
            // state.
            lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        }
    }
}
