/*
 * Holds one offer identifier that kotlinx.serialization can encode and decode.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Because offerId has no default, decoding fails when that field is missing.
 */
@Serializable
data class AcceptOfferBody(val offerId: String)
