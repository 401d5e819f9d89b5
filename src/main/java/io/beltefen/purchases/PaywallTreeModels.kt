/*
 * Decodes paywall layout JSON into a PaywallTree and repairs it so every root the renderer sees is
 * a stack node. Raw strings and already-parsed elements both go through the lenient
 * PaywallTreeJson decoder. Any decode failure yields a default PaywallTree, and a successful
 * decode passes through normalized(). walkTree and findNode then traverse the main root and page
 * roots depth-first.
 */
package io.beltefen.purchases

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/** Every element type a paywall tree may contain. */
internal val PAYWALL_ELEMENT_TYPES = setOf(
    "text", "image", "video", "lottie", "button", "productSelector", "product",
    "timer", "spacer", "divider", "icon", "rating", "testimonial", "custom",
)

/** Default gap, in dp, between siblings of a vertical/horizontal stack. */
const val DEFAULT_STACK_SPACING = 12.0

/**
 * Lenient decoding: unknown keys are skipped, nulls are left out of output, and coerceInputValues
 * lets invalid input fall back to property defaults.
 */
internal val PaywallTreeJson = Json {
    ignoreUnknownKeys = true
    isLenient = true
    explicitNulls = false
    coerceInputValues = true
}

/**
 * Empty scaffold the normalizer falls back to: a vertical, stretched root stack with no children
 * and 20dp of top padding.
 */
internal fun emptyRootStack() = PaywallStackNode(
    id = "root",
    direction = "vertical",
    crossAlign = "stretch",
    spacing = DEFAULT_STACK_SPACING,
    scroll = PaywallScroll(mode = "normal"),
    children = emptyList(),
    style = PaywallStyle(padding = PaywallEdges(top = 20.0), safeArea = true),
)

/**
 * Accepts numbers sent as quoted strings, e.g. "12.5" becomes 12.5; NaN and infinities become
 * null.
 */
internal fun JsonPrimitive.finiteDoubleOrNull(): Double? {
    val value = if (isString) content.toDoubleOrNull() else doubleOrNull
    return value?.takeIf { it.isFinite() }
}

/**
 * Only an unquoted JSON null maps to null; the quoted string "null" stays as text.
 */
internal val JsonPrimitive.contentOrNull: String?
    get() = if (!isString && content == "null") null else content

/** Decodes a JSON payload into a [PaywallTree], falling back to an empty tree on any
 *  failure. Never throws. */
internal fun normalizePaywallTree(raw: String?): PaywallTree {
    // Null, empty or whitespace-only input returns the default tree without attempting a decode.
    if (raw.isNullOrBlank()) return PaywallTree()
    // runCatching turns any decode exception into null, which is why this function never throws.
    val tree = runCatching { PaywallTreeJson.decodeFromString(PaywallTree.serializer(), raw) }.getOrNull()
        ?: return PaywallTree()
    return tree.normalized()
}

/** Decodes an already-parsed JSON element, falling back to an empty tree on any failure. */
internal fun normalizePaywallTree(element: JsonElement): PaywallTree {
    val tree = runCatching { PaywallTreeJson.decodeFromJsonElement(PaywallTree.serializer(), element) }.getOrNull()
        ?: return PaywallTree()
    return tree.normalized()
}

/** Guards a decoded tree so a malformed root node never crashes the renderer. */
internal fun PaywallTree.normalized(): PaywallTree {
    val safeRoot = (root as? PaywallStackNode) ?: emptyRootStack()
    // Pages with an empty id are dropped; a null page list stays null.
    val safePages = pages
        ?.filter { it.id.isNotEmpty() }
        ?.map { page -> page.copy(root = (page.root as? PaywallStackNode) ?: emptyRootStack()) }
    // The version is set to 2 whatever value was decoded.
    return copy(version = 2, root = safeRoot, pages = safePages)
}

/** Walks every node in a subtree, including product-selector item templates. */
internal fun walkTree(node: PaywallNode, fn: (PaywallNode) -> Unit) {
    // Pre-order traversal, so fn sees a parent before its children.
    fn(node)
    when (node) {
        is PaywallStackNode -> node.children.forEach { walkTree(it, fn) }
        is PaywallProductSelectorNode -> node.itemTemplate?.let { walkTree(it, fn) }
        else -> Unit
    }
}

/** Finds the first node with the given id anywhere in the tree (root or any page). */
internal fun PaywallTree.findNode(id: String): PaywallNode? {
    val roots = buildList {
        add(root)
        pages?.forEach { add(it.root) }
    }
    // The main root is searched before the pages, so on a duplicate id the main root's node wins.
    for (tree in roots) {
        var found: PaywallNode? = null
        // walkTree cannot stop early, so the rest of the subtree is still visited; the check keeps
        // the first match.
        walkTree(tree) { node -> if (found == null && node.id == id) found = node }
        if (found != null) return found
    }
    return null
}
