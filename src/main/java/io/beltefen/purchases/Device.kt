/*
 * Serializable device record; every field has a default, and platform defaults to android.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
public data class Device(
    val id: String = "",
    val pushToken: String = "",
    val platform: String = "android",
)
