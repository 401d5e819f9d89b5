package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Main configuration for the Customer Center.
 * All fields are optional.
 */
@Serializable
data class CustomerCenterConfig(
    val appearance: CustomerCenterAppearance = CustomerCenterAppearance(),
    val support: CustomerCenterSupport? = null,
    val sections: List<CustomerCenterSection>? = null,
    val survey: CustomerCenterSurvey? = null,
    val retention: CustomerCenterRetention? = null,
    val localizations: Map<String, Map<String, String>>? = null,
    val enabledActions: Map<String, Boolean>? = null,
)
