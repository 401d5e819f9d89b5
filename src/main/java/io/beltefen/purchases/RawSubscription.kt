package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * A subscription in its serialized form; timestamps are kept as strings.
 */
@Serializable
internal data class RawSubscription(
  val status: Int,
  val store: Int,
  val productId: String = "",
  val expiresAt: String? = null,
  val startsAt: String? = null,
  val cancelledAt: String? = null,
  val willRenew: Boolean = false,
  val isGracePeriod: Boolean = false,
)
