/*
 * Serializable pairing of an identifier with its Product; decoding requires both fields, since
 * neither has a default.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
data class Package(
    val identifier: String,
    val product: Product,
)
