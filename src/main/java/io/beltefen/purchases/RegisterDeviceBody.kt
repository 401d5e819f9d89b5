/*
 * Holds a push token and platform string, both required, for kotlinx serialization.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable internal data class RegisterDeviceBody(val pushToken: String, val platform: String)
