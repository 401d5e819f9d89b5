package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Optional free-trial toggle on the paywall, with a [label], an optional [sublabel],
 * its initial state [defaultOn] and the product ids [onProductId] / [offProductId]
 * for the on and off states.
 */
@Serializable
data class PaywallFreeTrialToggle(
    val label: String = "Not sure yet? Enable free trial",
    val sublabel: String? = null,
    val defaultOn: Boolean = true,
    val onProductId: String? = null,
    val offProductId: String? = null,
)
