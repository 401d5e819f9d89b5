/*
 * Serializable body wrapping a string-to-string map, encoded as an object under the single key
 * attributes.
 */
package io.beltefen.purchases

import kotlinx.serialization.Serializable

@Serializable
internal data class AttributesBody(val attributes: Map<String, String>)
