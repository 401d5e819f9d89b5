/*
 * Suspends the calling coroutine for the given milliseconds without blocking its thread.
 */
package io.beltefen.purchases

import kotlinx.coroutines.delay

internal class RetryDelay {
    suspend operator fun invoke(delayMillis: Long) = delay(delayMillis)
}
