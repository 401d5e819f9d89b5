/*
 * Holds optional paywall targeting conditions that can be read from serialized data;
 * toProductVisibility copies six of them into a PaywallProductVisibility.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so serialized input may leave any of them out.
 */
@Serializable
data class PaywallVisibilityRule(
    val isNewUser: Boolean? = null,
    val hasUsedTrial: Boolean? = null,
    val countries: List<String>? = null,
    val platforms: List<String>? = null,
    val daysSinceInstallMin: Int? = null,
    val daysSinceInstallMax: Int? = null,
    val isSubscribed: Boolean? = null,
    val locales: List<String>? = null,
) {
    /**
     * isSubscribed and locales are not passed on, so they have no counterpart in the result.
     */
    fun toProductVisibility() = PaywallProductVisibility(
        isNewUser = isNewUser,
        hasUsedTrial = hasUsedTrial,
        countries = countries,
        platforms = platforms,
        daysSinceInstallMin = daysSinceInstallMin,
        daysSinceInstallMax = daysSinceInstallMax,
    )
}
