/*
 * Warms the shared Coil memory and disk caches by queuing one image request per paywall asset URL,
 * so later loads of those URLs can come from cache.
 */
package io.beltefen.purchases

import android.content.Context
import coil.Coil
import coil.ImageLoader
import coil.request.CachePolicy
import coil.request.ImageRequest

/**
 * A [PaywallSpeed.AssetPrewarmer] that warms the process-wide Coil in-memory + disk cache for each
 * paywall asset URL, so they paint from cache the first time the sheet renders instead of a cold
 * network fetch. A later `AsyncImage` load of the same URL then hits memory or disk cache.
 *
 * Uses the shared in-process [ImageLoader].
 */
public class CoilAssetPrewarmer(private val context: Context) : PaywallSpeed.AssetPrewarmer {

    /**
     * Returns once every request is queued; loading runs asynchronously and results are ignored.
     * An empty list queues nothing.
     */
    override fun prewarm(urls: List<String>) {
        val appContext = context.applicationContext!!
        val loader = Coil.imageLoader(appContext)
        for (url in urls) {
            // Both caches are enabled so the fetched image is stored where a later load looks for
            // it.
            val request = ImageRequest.Builder(appContext).data(url).memoryCachePolicy(CachePolicy.ENABLED).diskCachePolicy(CachePolicy.ENABLED).build()
            loader.enqueue(request)
        }
    }
}
