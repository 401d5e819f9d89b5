/*
 * Converts PaywallSize to and from JSON only, and stops with an error for any other format.
 * Decoding reads a raw JSON element and maps keyword strings, numbers and a percent object to a
 * size, falling back to HUG for anything it does not recognize. Encoding writes those same shapes
 * back.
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

internal object PaywallSizeSerializer : KSerializer<PaywallSize> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("io.beltefen.purchases.PaywallSize", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): PaywallSize {
        val input = decoder as? JsonDecoder ?: error("PaywallSize needs JSON")
        val el = input.decodeJsonElement()
        return when (el) {
            is JsonPrimitive -> {
                if (el.isString) {
                    // "fill" and "hug" are keywords; any other string becomes fixed when
                    // finiteDoubleOrNull yields a number, otherwise HUG.
                    when (el.content) {
                        "fill" -> PaywallSize.FILL
                        "hug" -> PaywallSize.HUG
                        else -> el.finiteDoubleOrNull()?.let(PaywallSize::fixed) ?: PaywallSize.HUG
                    }
                } else {
                    // Unquoted numbers, booleans and JSON null land here and take the same numeric
                    // path.
                    el.finiteDoubleOrNull()?.let(PaywallSize::fixed) ?: PaywallSize.HUG
                }
            }
            is JsonObject -> {
                val pct = el["percent"] as? JsonPrimitive
                // Only the "percent" key is read; a missing or non-primitive value gives HUG.
                pct?.finiteDoubleOrNull()?.let(PaywallSize::percent) ?: PaywallSize.HUG
            }
            else -> PaywallSize.HUG
        }
    }

    override fun serialize(encoder: Encoder, value: PaywallSize) {
        val output = encoder as? JsonEncoder ?: error("PaywallSize needs JSON")
        val element: JsonElement = when (value.kind) {
            PaywallSize.Kind.FILL -> JsonPrimitive("fill")
            PaywallSize.Kind.HUG -> JsonPrimitive("hug")
            // A FIXED or PERCENT size with no value is written as 0.0 instead of being left out.
            PaywallSize.Kind.FIXED -> JsonPrimitive(value.px ?: 0.0)
            PaywallSize.Kind.PERCENT -> JsonObject(mapOf("percent" to JsonPrimitive(value.percent ?: 0.0)))
        }
        output.encodeJsonElement(element)
    }
}
