package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Appearance for the Customer Center.
 * All fields are optional.
 */
@Serializable
data class CustomerCenterAppearance(
    /** Defaults to "system" if omitted. */
    val mode: String = "system",
    val accentColor: String? = null,
    val backgroundColor: String? = null,
    val cardColor: String? = null,
    val textColor: String? = null,
    val logoUrl: String? = null,
    val cornerRadius: Double? = null,
)
