package io.beltefen.purchases

/**
 * Configuration for the paywall speed system.
 */
data class PaywallSpeedConfig(
    /** Enable speed system (cache + prefetch). Default true. */
    val enabled: Boolean = true,
    /** Cache time-to-live in milliseconds. Default 5 minutes. */
    val cacheTtlMillis: Long = 5 * 60 * 1_000L,
    /** Paywall identifiers to prefetch. */
    val prefetchIdentifiers: List<String> = emptyList(),
    /** Prefetch configured paywalls during SDK configure. Default true. */
    val prefetchOnConfigure: Boolean = true,
    /** Prefetch paywalls when the app returns to foreground. Default true. */
    val prefetchOnForeground: Boolean = true,
    /** Prewarm remote paywall assets. Default true. */
    val prewarmAssets: Boolean = true,
    /** Country hint. */
    val country: String? = null,
    /** Platform hint. Default android. */
    val platform: String? = "android",
    /** Called when an operation fails. */
    val onError: (identifier: String, error: Throwable) -> Unit = { _, _ -> },
)
