/*
 * Defines the two string values that select when a subscription cancelled from the Customer Center
 * stops, as plain constants rather than an enum.
 */
package io.beltefen.purchases

/**
 * How subscriptions are cancelled from the Customer Center.
 *
 * - [PERIOD_END] — cancel at the end of the current billing period.
 * - [IMMEDIATE] — cancel immediately.
 */
object CustomerCenterCancelMode {
  const val PERIOD_END = "period_end"
  const val IMMEDIATE = "immediate"
}
