/*
 * Converts `PaywallEdges` to and from JSON, where the value is either one bare number or an object
 * keyed by side. Both directions work on a `JsonElement` tree, so this serializer can only run
 * under the JSON format. Decoding picks a branch by the element's runtime type. Encoding picks the
 * compact number form whenever only `all` is set.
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
 * Decodes the `edges` JSON shape — a bare number (all edges) or a per-edge
 * object of numbers — into [PaywallEdges].
 */
internal object PaywallEdgesSerializer : KSerializer<PaywallEdges> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("io.beltefen.purchases.PaywallEdges", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): PaywallEdges {
        // Any non-JSON format fails here with an `IllegalStateException` from `error`.
        val json = decoder as? JsonDecoder
            ?: error("PaywallEdges needs JSON")
        // `JsonNull` is a `JsonPrimitive`, so it takes the first branch. Arrays fall to `else` and
        // give an all-default `PaywallEdges`. In an object, a missing or non-primitive key
        // becomes null; `all` is read there too, as `serialize` writes it.
        return when (val el = json.decodeJsonElement()) {
            is JsonPrimitive -> PaywallEdges(all = el.finiteDoubleOrNull())
            is JsonObject -> PaywallEdges(
                all = (el["all"] as? JsonPrimitive)?.finiteDoubleOrNull(),
                top = (el["top"] as? JsonPrimitive)?.finiteDoubleOrNull(),
                right = (el["right"] as? JsonPrimitive)?.finiteDoubleOrNull(),
                bottom = (el["bottom"] as? JsonPrimitive)?.finiteDoubleOrNull(),
                left = (el["left"] as? JsonPrimitive)?.finiteDoubleOrNull(),
            )
            else -> PaywallEdges()
        }
    }

    override fun serialize(encoder: Encoder, value: PaywallEdges) {
        val json = encoder as? JsonEncoder ?: error("PaywallEdges needs JSON")
        // For example, `all=8` alone encodes as `8`. `all=8, top=4` encodes as
        // `{"top":4,"all":8}`. All-null encodes as `{}`.
        val element: JsonElement = if (
            value.all != null && value.top == null && value.right == null &&
            value.bottom == null && value.left == null
        ) {
            JsonPrimitive(value.all)
        } else {
            val map = buildMap<String, JsonElement> {
                value.top?.let { put("top", JsonPrimitive(it)) }
                value.right?.let { put("right", JsonPrimitive(it)) }
                value.bottom?.let { put("bottom", JsonPrimitive(it)) }
                value.left?.let { put("left", JsonPrimitive(it)) }
                value.all?.let { put("all", JsonPrimitive(it)) }
            }
            JsonObject(map)
        }
        json.encodeJsonElement(element)
    }
}
