/*
 * Serializable wrapper for the product a subscription changes to.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
internal data class ChangePlanBody(val newProductId: String)
