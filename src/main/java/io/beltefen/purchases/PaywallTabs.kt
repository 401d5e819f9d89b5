/*
 * Serializable tab list plus default index; absent fields decode as empty and zero.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
data class PaywallTabs(
    val tabs: List<PaywallTab> = emptyList(),
    val defaultIndex: Int = 0,
)
