/*
 * Serializable support contact details; every field defaults to null, so any key missing from the
 * input decodes as absent.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
public data class CustomerCenterSupport(
    val contactEmail: String? = null,
    val supportUrl: String? = null,
    val faqUrl: String? = null,
)
