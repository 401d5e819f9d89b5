package io.beltefen.purchases

import kotlinx.serialization.Serializable

/** The outcome of spending virtual currency. */
@Serializable
public data class SpendVirtualCurrencyResult(
    val code: String,
    val balance: Double,
)
