/*
 * Serializable identifier with a package list and optional per-period packages.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Omitted fields decode as an empty list or null.
 */
@Serializable
data class Offering(
    val identifier: String,
    val availablePackages: List<Package> = emptyList(),
    val monthly: Package? = null,
    val yearly: Package? = null,
    val weekly: Package? = null,
)
