/*
 * Describes one offering, its packages and optional paywall, as a value kotlinx.serialization can
 * encode and decode.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding; identifier and displayName must always be
 * present.
 */
@Serializable
data class RemoteOffering(
    val identifier: String,
    val displayName: String,
    val description: String? = null,
    val isCurrent: Boolean = false,
    val packages: List<RemoteOfferingPackage> = emptyList(),
    val paywall: PaywallResponse? = null,
)
