/*
 * Serializable survey settings; any omitted key takes its default, so an empty input decodes to a
 * disabled survey with no reasons, comments or prompt.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
public data class CustomerCenterSurvey(
    val enabled: Boolean = false,
    val reasons: List<String> = emptyList(),
    val commentEnabled: Boolean = false,
    val prompt: String? = null,
)
