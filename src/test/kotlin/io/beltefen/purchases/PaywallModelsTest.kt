/*
 * Checks that paywall JSON decodes into typed node classes and encodes back, and that
 * normalizePaywallTree repairs roots, versions, pages and unreadable input. It also covers how
 * findNode searches a tree and how a PaywallResponse fills in defaults. Trees come from the tree
 * helper, which wraps a root snippet in a version-1 document and passes it to
 * normalizePaywallTree. encode goes back through PaywallTreeJson with PaywallNodeSerializer, so
 * every round trip uses one JSON configuration in both directions. The tests share no mutable
 * state.
 */
package io.beltefen.purchases

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Decoding paywall responses and trees, the node, size, edges and corner serializers, and the tree helpers. */
class PaywallModelsTest {
    /**
     * Pairs each wire type string with the class it must decode to. The order is relied on: the
     * first test reads the carousel child at index 15 and the untyped child at 16. carousel is the
     * one listed type that decodes to PaywallNoopNode.
     */
    private val nodeTypes = listOf(
        "stack" to PaywallStackNode::class, "text" to PaywallTextNode::class, "image" to PaywallImageNode::class,
        "video" to PaywallVideoNode::class, "lottie" to PaywallLottieNode::class, "button" to PaywallButtonNode::class,
        "productSelector" to PaywallProductSelectorNode::class, "product" to PaywallProductNode::class,
        "timer" to PaywallTimerNode::class, "spacer" to PaywallSpacerNode::class, "divider" to PaywallDividerNode::class,
        "icon" to PaywallIconNode::class, "rating" to PaywallRatingNode::class, "testimonial" to PaywallTestimonialNode::class,
        "custom" to PaywallCustomNode::class, "carousel" to PaywallNoopNode::class,
    )

    /**
     * extra is raw JSON spliced straight after the root value, so it has to start with a comma, as
     * the pages strings below do.
     */
    private fun tree(root: String, extra: String = "") = normalizePaywallTree("""{"version":1,"root":$root$extra}""")

    /**
     * Returns a JsonObject so tests can read fields such as type, style and children from the
     * encoded node.
     */
    private fun encode(node: PaywallNode) = PaywallTreeJson.encodeToJsonElement(PaywallNodeSerializer, node).jsonObject

    @Test
    fun everyNodeTypeDecodesToItsClassAndEncodesBackWithItsType() {
        val children = nodeTypes.joinToString(",") { (type, _) -> """{"type":"$type","id":"n-$type"}""" }
        // Two malformed children follow the typed ones, an object with no type and the bare number
        // 7. Both decode to PaywallNoopNode instead of failing the whole tree.
        val root = tree("""{"type":"stack","id":"root","children":[$children,{"id":"untyped"}, 7]}""").root as PaywallStackNode
        assertEquals(nodeTypes.map { it.second } + PaywallNoopNode::class + PaywallNoopNode::class, root.children.map { it::class })
        // An unknown type keeps its wire string in unknownType. The untyped object leaves
        // unknownType at its default.
        assertEquals(PaywallNoopNode(id = "n-carousel", unknownType = "carousel"), root.children[15])
        assertEquals(PaywallNoopNode(id = "untyped"), root.children[16])
        val encoded = encode(root)["children"] as JsonArray
        // Every noop child, the carousel one included, encodes with type noop.
        assertEquals(nodeTypes.map { it.first } + "noop" + "noop", encoded.map { it.jsonObject["type"]!!.jsonPrimitive.content })
        // Keeps the sixteen typed children, carousel included, and drops the untyped object and
        // the number; the round trip must reproduce them exactly.
        val typed = root.copy(children = root.children.take(nodeTypes.size))
        assertEquals(typed, PaywallTreeJson.decodeFromJsonElement(PaywallNodeSerializer, encode(typed)))
    }

    @Test
    fun sizeEdgesAndCornerShapesDecodeAndEncodeBack() {
        // Mixes value shapes: padding is a bare number, margin has one side plus a string all, and
        // cornerRadius has one corner plus all.
        val style = """{"width":"fill","height":"hug","minWidth":1,"padding":8,"margin":{"top":4,"all":"2"},"cornerRadius":{"topLeft":3,"all":6}}"""
        // Numbers and numeric strings become fixed sizes and an object with percent becomes a
        // percent size. An unrecognised keyword such as wide falls back to HUG.
        val sizes = listOf("120" to PaywallSize.fixed(120.0), "\"12.5\"" to PaywallSize.fixed(12.5), """{"percent":50}""" to PaywallSize.percent(50.0), "\"wide\"" to PaywallSize.HUG)
        // Each size becomes the width of one spacer, and each spacer also gets cornerRadius as the
        // string "4".
        val root = tree("""{"type":"stack","style":$style,"children":[${sizes.joinToString(",") { """{"type":"spacer","style":{"width":${it.first},"cornerRadius":"4"}}""" }}]}""").root as PaywallStackNode
        val decoded = root.style!!
        assertEquals(PaywallSize.FILL to PaywallSize.HUG, decoded.width to decoded.height)
        assertEquals(PaywallEdges(all = 8.0), decoded.padding)
        assertEquals(PaywallEdges(all = 2.0, top = 4.0), decoded.margin)
        // top() returns the explicit side and bottom() falls back to all, giving 4 and 2.
        assertEquals(4.0 to 2.0, decoded.margin!!.top() to decoded.margin!!.bottom())
        assertEquals(PaywallCorners(all = 6.0, topLeft = 3.0), decoded.cornerRadius)
        // The same fallback applies to corners: topLeft is 3 as given, and bottomRight takes all,
        // 6.
        assertEquals(3.0 to 6.0, decoded.cornerRadius!!.topLeft() to decoded.cornerRadius!!.bottomRight())
        assertEquals(sizes.map { it.second }, root.children.map { it.style!!.width })
        // A bare numeric string for cornerRadius becomes all = 4.
        assertEquals(PaywallCorners(all = 4.0), root.children[0].style!!.cornerRadius)

        val encoded = encode(root)["style"]!!.jsonObject
        // Compared as a string, so field order and number formatting are both fixed. Integers and
        // numeric strings are written back as doubles: 1 becomes 1.0 and "2" becomes 2.0.
        assertEquals("""{"width":"fill","height":"hug","minWidth":1.0,"padding":8.0,"margin":{"top":4.0,"all":2.0},"cornerRadius":{"topLeft":3.0,"all":6.0}}""", encoded.toString())
        assertEquals("""{"percent":50.0}""", (encode(root)["children"] as JsonArray)[2].jsonObject["style"]!!.jsonObject["width"].toString())
        assertEquals(root, PaywallTreeJson.decodeFromJsonElement(PaywallNodeSerializer, encode(root)))
    }

    @Test
    fun normalizingKeepsAStackRootAndDropsPagesWithoutAnId() {
        // The root is a text node, so normalization replaces it. The first page has an empty id
        // and is dropped. The second page keeps id p2, but its image root is replaced in the same
        // way.
        val normalized = tree("""{"type":"text","text":"hi"}""", ""","pages":[{"id":"","root":{"type":"stack"}},{"id":"p2","root":{"type":"image"}}]""")
        // A version-1 input comes out as version 2.
        assertEquals(2, normalized.version)
        assertEquals(emptyRootStack(), normalized.root)
        // The replacement root stack has safeArea on and a top padding of 20.
        assertEquals(true to 20.0, normalized.root.style!!.safeArea to normalized.root.style!!.padding!!.top())
        assertEquals(listOf("p2"), normalized.pages!!.map { it.id })
        assertEquals(emptyRootStack(), normalized.pages!!.single().root)
        // A tree with no pages keeps pages null, not an empty list.
        assertNull(tree("""{"type":"stack"}""").pages)
        // Truncated JSON, a blank string and a JSON array all give the default PaywallTree instead
        // of throwing.
        assertEquals(PaywallTree(), normalizePaywallTree("{\"root\":"))
        assertEquals(PaywallTree(), normalizePaywallTree(" "))
        assertEquals(PaywallTree(), normalizePaywallTree(JsonArray(emptyList())))
        // A parsed element with no version gives the same tree as the string form with version 1.
        assertEquals(tree("""{"type":"stack","id":"r"}"""), normalizePaywallTree(PaywallTreeJson.parseToJsonElement("""{"root":{"type":"stack","id":"r"}}""")))
    }

    @Test
    fun findNodeSearchesTheRootThenPagesIncludingSelectorTemplates() {
        // The id dup appears both in the root and in page p. The only product node sits in a
        // selector's itemTemplate, not in a children list.
        val found = tree(
            """{"type":"stack","children":[{"type":"text","id":"dup","text":"root"}]}""",
            ""","pages":[{"id":"p","root":{"type":"stack","children":[{"type":"text","id":"dup","text":"page"},""" +
                """{"type":"productSelector","id":"sel","itemTemplate":{"type":"product","id":"tpl"}}]}}]""",
        )
        // The root is searched before pages, so the root copy of dup wins.
        assertEquals("root", (found.findNode("dup") as PaywallTextNode).text)
        // The search goes into selector item templates.
        assertEquals(PaywallProductNode(id = "tpl"), found.findNode("tpl"))
        assertNull(found.findNode("none"))
    }

    @Test
    fun aPaywallResponseDecodesWithItsDocumentAndDefaults() {
        // Decodes with the Json configuration from Api. The unknown document key must be ignored,
        // not rejected.
        val response = Api("key").json.decodeFromString(
            PaywallResponse.serializer(),
            """{"identifier":"main","document":{"layout":"minimal","theme":{"primaryColor":"#111111","backgroundLottie":{"url":"a.json","posterUrl":"p.png"}},
               "header":{"title":"Hi"},"products":[{"identifier":"m","visibility":{"countries":["US"]}}],"timeline":{"steps":[{"title":"Today"}]},
               "pages":[{"id":"p1","cta":{"text":"Go"}}],"translations":{"de":{"cta":{"text":"Los"}}},"unknown":1},
               "experiment":{"id":"e","name":"n","variant":"b"}}""",
        )
        val doc = response.document
        assertEquals("minimal" to "#111111", doc.layout to doc.theme.primaryColor)
        // A missing background defaults to #0a0a0a, while the nested backgroundLottie object is
        // read in full.
        assertEquals("#0a0a0a" to "p.png", doc.theme.background to doc.theme.backgroundLottie!!.posterUrl)
        // With no cta in the document, the CTA text defaults to Continue.
        assertEquals("Continue" to "Today", doc.cta.text to doc.timeline!!.steps.single().title)
        assertEquals(listOf("US"), doc.products.single().visibility!!.countries)
        assertEquals("Go" to "Los", doc.pages!!.single().cta!!.text to doc.translations!!["de"]!!.cta!!.text)
        // Missing versionId and versionNumber default to the empty string and 0.
        assertEquals("" to 0, response.versionId to response.versionNumber)
        assertEquals("b", response.experiment!!.variant)
    }
}
