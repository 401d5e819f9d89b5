/*
 * Converts PaywallCorners to and from JSON by working on raw JsonElements rather than on
 * structured fields. Reading accepts a single number or a per-corner object. Writing picks the
 * most compact shape that still carries every non-null field. Object members that are not
 * primitives, and shapes other than primitive or object, become null corners rather than errors.
 */
package io.beltefen.purchases

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Custom serializer for [PaywallCorners].
 *
 * Accepts:
 * - A bare JSON primitive → `PaywallCorners(all = element.finiteDoubleOrNull())`
 * - A JSON object of `{ topLeft, topRight, bottomRight, bottomLeft, all }` → per-corner
 * - Any other shape → `PaywallCorners()` (every field `null`)
 */
internal object PaywallCornersSerializer : KSerializer<PaywallCorners> {
    /**
     * Only a type name is needed here, because the actual wire shape is chosen per value in
     * deserialize and serialize.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("io.beltefen.purchases.PaywallCorners", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): PaywallCorners {
        // Any non-JSON decoder throws IllegalStateException through error, since the shape check
        // needs the raw JsonElement.
        val jsonDecoder = decoder as? JsonDecoder ?: error("PaywallCorners needs JSON")
        val element = jsonDecoder.decodeJsonElement()
        return when (element) {
            is JsonPrimitive ->
                PaywallCorners(all = element.finiteDoubleOrNull())
            is JsonObject -> {
                // A missing key or a non-primitive value leaves that corner null; for example,
                // {"topLeft": {}} keeps topLeft null because the cast fails. `all` is read too, as
                // serialize writes it beside the corners.
                PaywallCorners(
                    all = (element["all"] as? JsonPrimitive)?.finiteDoubleOrNull(),
                    topLeft = (element["topLeft"] as? JsonPrimitive)?.finiteDoubleOrNull(),
                    topRight = (element["topRight"] as? JsonPrimitive)?.finiteDoubleOrNull(),
                    bottomRight = (element["bottomRight"] as? JsonPrimitive)?.finiteDoubleOrNull(),
                    bottomLeft = (element["bottomLeft"] as? JsonPrimitive)?.finiteDoubleOrNull(),
                )
            }
            else -> PaywallCorners()
        }
    }

    override fun serialize(
        encoder: Encoder,
        value: PaywallCorners,
    ) {
        val jsonEncoder = encoder as? JsonEncoder ?: error("PaywallCorners needs JSON")
        // Prefer the compact form when only `all` is set; otherwise emit the
        // explicit object shape.
        val element: JsonElement =
            if (value.all != null && value.topLeft == null && value.topRight == null &&
                value.bottomRight == null && value.bottomLeft == null
            ) {
                // For example, PaywallCorners(all = 6.0) is written as the bare number 6.0.
                JsonPrimitive(value.all)
            } else {
                // Only non-null fields are put into the map, so a PaywallCorners with every field
                // null is written as an empty object {}.
                JsonObject(
                    buildMap<String, JsonElement> {
                        value.topLeft?.let { put("topLeft", JsonPrimitive(it)) }
                        value.topRight?.let { put("topRight", JsonPrimitive(it)) }
                        value.bottomRight?.let { put("bottomRight", JsonPrimitive(it)) }
                        value.bottomLeft?.let { put("bottomLeft", JsonPrimitive(it)) }
                        value.all?.let { put("all", JsonPrimitive(it)) }
                    },
                )
            }
        // The built element goes straight to the JSON encoder, so the string descriptor never
        // shapes the output.
        jsonEncoder.encodeJsonElement(element)
    }
}
