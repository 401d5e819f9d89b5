/*
 * Converts paywall nodes to and from JSON objects whose "type" string picks the concrete node
 * class. Decoding reads the whole element first, dispatches on "type" to that class's own
 * serializer, and falls back to a noop node for non-objects or unrecognised types. Encoding does
 * the reverse: each node is written with its own serializer, and the matching "type" is then added
 * to the resulting object. Both directions work on JsonElement trees, so they need a JSON encoder
 * or decoder.
 */
package io.beltefen.purchases

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

object PaywallNodeSerializer : KSerializer<PaywallNode> {
    /**
     * Declares no elements, because the real structure is read and written as whole JSON trees
     * rather than field by field.
     */
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("io.beltefen.purchases.PaywallNode")

    override fun deserialize(decoder: Decoder): PaywallNode {
        // Any non-JSON format fails here with IllegalStateException, since the type dispatch needs
        // the whole element tree.
        val jsonDecoder = decoder as? JsonDecoder
            ?: error("PaywallNode can only be decoded from JSON")
        val jsonElement = jsonDecoder.decodeJsonElement()
        // Arrays, strings, numbers and JSON null all yield a noop node with its default values
        // instead of an error.
        if (jsonElement !is JsonObject) {
            return PaywallNoopNode()
        }
        // Nested decodes reuse the calling Json instance, so its configuration also governs each
        // concrete node's fields.
        val json = jsonDecoder.json

        // The "type" value is read only when it is a primitive; an object or array there gives
        // null and lands in the else branch. The element passed on still contains "type", so each
        // concrete serializer sees that key alongside its own fields.
        return when ((jsonElement["type"] as? JsonPrimitive)?.contentOrNull) {
            "stack" -> json.decodeFromJsonElement(PaywallStackNode.serializer(), jsonElement)
            "text" -> json.decodeFromJsonElement(PaywallTextNode.serializer(), jsonElement)
            "image" -> json.decodeFromJsonElement(PaywallImageNode.serializer(), jsonElement)
            "video" -> json.decodeFromJsonElement(PaywallVideoNode.serializer(), jsonElement)
            "lottie" -> json.decodeFromJsonElement(PaywallLottieNode.serializer(), jsonElement)
            "button" -> json.decodeFromJsonElement(PaywallButtonNode.serializer(), jsonElement)
            "productSelector" -> json.decodeFromJsonElement(PaywallProductSelectorNode.serializer(), jsonElement)
            "product" -> json.decodeFromJsonElement(PaywallProductNode.serializer(), jsonElement)
            "timer" -> json.decodeFromJsonElement(PaywallTimerNode.serializer(), jsonElement)
            "spacer" -> json.decodeFromJsonElement(PaywallSpacerNode.serializer(), jsonElement)
            "divider" -> json.decodeFromJsonElement(PaywallDividerNode.serializer(), jsonElement)
            "icon" -> json.decodeFromJsonElement(PaywallIconNode.serializer(), jsonElement)
            "rating" -> json.decodeFromJsonElement(PaywallRatingNode.serializer(), jsonElement)
            "testimonial" -> json.decodeFromJsonElement(PaywallTestimonialNode.serializer(), jsonElement)
            "custom" -> json.decodeFromJsonElement(PaywallCustomNode.serializer(), jsonElement)
            else -> {
                // Unknown or missing types become a noop node that remembers the original type
                val unknownType = (jsonElement["type"] as? JsonPrimitive)?.contentOrNull
                // Example: {"type":"carousel","id":"x"} becomes a noop node with id "x" and
                // unknownType "carousel"; a missing or non-primitive id becomes an empty string.
                val id = (jsonElement["id"] as? JsonPrimitive)?.contentOrNull ?: ""
                PaywallNoopNode(id = id, unknownType = unknownType)
            }
        }
    }

    override fun serialize(encoder: Encoder, value: PaywallNode) {
        // Each branch writes the same string its decode branch matches, so a node encoded here
        // decodes back to the same class. Noop nodes write their remembered type, or "noop" when
        // none was kept, so an unrecognised node keeps its type through a round trip.
        when (value) {
            is PaywallStackNode -> encodeWithType(encoder, PaywallStackNode.serializer(), value, "stack")
            is PaywallTextNode -> encodeWithType(encoder, PaywallTextNode.serializer(), value, "text")
            is PaywallImageNode -> encodeWithType(encoder, PaywallImageNode.serializer(), value, "image")
            is PaywallVideoNode -> encodeWithType(encoder, PaywallVideoNode.serializer(), value, "video")
            is PaywallLottieNode -> encodeWithType(encoder, PaywallLottieNode.serializer(), value, "lottie")
            is PaywallButtonNode -> encodeWithType(encoder, PaywallButtonNode.serializer(), value, "button")
            is PaywallProductSelectorNode -> encodeWithType(encoder, PaywallProductSelectorNode.serializer(), value, "productSelector")
            is PaywallProductNode -> encodeWithType(encoder, PaywallProductNode.serializer(), value, "product")
            is PaywallTimerNode -> encodeWithType(encoder, PaywallTimerNode.serializer(), value, "timer")
            is PaywallSpacerNode -> encodeWithType(encoder, PaywallSpacerNode.serializer(), value, "spacer")
            is PaywallDividerNode -> encodeWithType(encoder, PaywallDividerNode.serializer(), value, "divider")
            is PaywallIconNode -> encodeWithType(encoder, PaywallIconNode.serializer(), value, "icon")
            is PaywallRatingNode -> encodeWithType(encoder, PaywallRatingNode.serializer(), value, "rating")
            is PaywallTestimonialNode -> encodeWithType(encoder, PaywallTestimonialNode.serializer(), value, "testimonial")
            is PaywallCustomNode -> encodeWithType(encoder, PaywallCustomNode.serializer(), value, "custom")
            is PaywallNoopNode -> encodeWithType(encoder, PaywallNoopNode.serializer(), value, value.unknownType ?: "noop")
        }
    }

    // Encodes the node with its own serializer and adds the "type" discriminator
    private fun <T : PaywallNode> encodeWithType(
        encoder: Encoder,
        serializer: KSerializer<T>,
        value: T,
        type: String
    ) {
        val jsonEncoder = encoder as? JsonEncoder
            ?: error("PaywallNode can only be encoded to JSON")
        val element = jsonEncoder.json.encodeToJsonElement(serializer, value)
        // jsonObject throws IllegalArgumentException if the node's serializer produced anything
        // other than an object.
        val obj = element.jsonObject
        // Map addition puts "type" last and replaces any "type" key already present, so {"id":"a"}
        // with "text" becomes {"id":"a","type":"text"}.
        val withType = JsonObject(obj + ("type" to JsonPrimitive(type)))
        jsonEncoder.encodeJsonElement(withType)
    }
}
