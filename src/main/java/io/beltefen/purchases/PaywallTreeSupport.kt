/*
 * Resolves a declarative paywall tree for rendering without any Android types. Text placeholders
 * are filled from variable, product and theme token maps. Node visibility reuses the product
 * visibility check. Translation packs are overlaid by recursive walks that stop at MAX_TREE_DEPTH,
 * and selector helpers chain: selectorProducts feeds selectorDefaultId, and firstSelectorDefaultId
 * finds the first selector and runs both. The remaining functions clamp layout, animation, rating
 * and timer inputs into bounded values, and tree transforms return copies instead of mutating.
 */
package io.beltefen.purchases

import java.util.Locale

/**
 * Pure helpers shared by the declarative-paywall renderer and host. Kept free of Android
 * types so they unit-test on the JVM.
 */
object PaywallTreeSupport {
    /**
     * Captures the token between double braces, ignoring surrounding whitespace; the token is word
     * characters and dots, so "{{ var.name }}" yields "var.name".
     */
    private val PLACEHOLDER = Regex("\\{\\{\\s*([\\w.]+)\\s*}}")

    /**
     * Recursion cap for tree renderers. A pathological or malformed tree could nest past the
     * thread stack; recursive walkers bail out past this depth instead of StackOverflowing.
     */
    const val MAX_TREE_DEPTH = 100

    /** Largest authored dimension accepted; values past this clamp so they can't blow out layout. */
    const val MAX_DIMENSION = 100_000.0

    /**
     * Each placeholder is replaced by a namespace lookup; a null map, missing key or unknown
     * namespace yields an empty string, e.g. "Hi {{var.name}}" with name=Ann gives "Hi Ann", while
     * "{{product.price}}" with no product gives "Hi ".
     */
    fun interpolate(
        text: String?,
        variables: Map<String, String>?,
        product: Map<String, Any?>? = null,
        theme: Map<String, Any?>? = null,
    ): String {
        // Fast path for text with no placeholder opener; null text becomes "".
        if (text.isNullOrEmpty() || !text.contains("{{")) return text ?: ""
        return PLACEHOLDER.replace(text) { m ->
            val token = m.groupValues[1]
            val dot = token.indexOf('.')
            // A token with no dot or a leading dot ("name", ".x") has no namespace and renders
            // empty; only the first dot splits, so "var.a.b" looks up key "a.b".
            if (dot <= 0) return@replace ""
            val ns = token.substring(0, dot)
            val key = token.substring(dot + 1)
            when (ns) {
                "var" -> variables?.get(key) ?: ""
                "product" -> product?.get(key)?.toString() ?: ""
                "theme" -> theme?.get(key)?.toString() ?: ""
                else -> ""
            }
        }
    }

    /** Theme token map for `{{theme.<key>}}` interpolation. */
    fun themeTokens(theme: PaywallTheme): Map<String, Any?> =
        mapOf(
            "primary" to theme.primaryColor,
            "primaryColor" to theme.primaryColor,
            "background" to theme.background,
            "text" to theme.textColor,
            "textColor" to theme.textColor,
            "ctaTextColor" to theme.ctaTextColor,
            "cardBackground" to theme.cardBackground,
        )

    /** Product token map for `{{product.<key>}}` interpolation; null for a non-product node. */
    fun productTokens(product: PaywallProduct?): Map<String, Any?>? {
        // Optional fields are added only when non-null, so an absent sublabel or price
        // interpolates to "" rather than "null"; "id" and "identifier" are aliases for the same
        // value.
        val p = product ?: return null
        return buildMap {
            put("id", p.identifier)
            put("identifier", p.identifier)
            put("label", p.label)
            p.sublabel?.let { put("sublabel", it) }
            p.badge?.let { put("badge", it) }
            p.trialDays?.let { put("trialDays", it) }
            p.price?.let { put("price", it) }
        }
    }

    /**
     * Pure node-visibility evaluator. Reuses [PaywallSupport.isProductVisible] through a
     * lightweight [PaywallProduct] shim so all user-context predicates stay consistent, then
     * checks the rule's subscription state and locale list when both sides are known.
     */
    fun isNodeVisible(
        node: PaywallNode,
        ctx: PaywallUserContext?,
        isSubscribed: Boolean? = null,
        locale: String? = null,
    ): Boolean {
        // A node without a visibleIf rule is always visible.
        val rule = node.visibleIf ?: return true
        // The shim carries only the rule's visibility, so user-context predicates are judged by
        // the same function that filters products.
        val shim =
            PaywallProduct(
                identifier = "",
                visibility = rule.toProductVisibility(),
            )
        if (!PaywallSupport.isProductVisible(shim, ctx)) return false
        // Skipped when either the rule or the caller leaves subscription state unknown; rule true
        // with a known false state hides the node.
        if (rule.isSubscribed != null && isSubscribed != null && rule.isSubscribed != isSubscribed) return false
        val locales = rule.locales
        // Locale filtering applies only when both the rule list and the caller locale are
        // non-empty; matching is whole-string and case-insensitive, so a rule of "pt-BR" does not
        // admit "pt".
        if (!locales.isNullOrEmpty() && !locale.isNullOrEmpty()) {
            if (locales.none { it.equals(locale, ignoreCase = true) }) return false
        }
        return true
    }

    /**
     * The `maxLines` to apply for a text node: the cap when [maxLines] is positive; null when it
     * is absent, `0` or negative.
     */
    fun positiveMaxLinesOrNull(maxLines: Int?): Int? = maxLines?.takeIf { it > 0 }

    /**
     * Index of the layered-container child that sizes the overlap box, or -1 when every child is
     * positioned out of flow (absolute/fixed/relative) — then the container degrades to `wrap`.
     */
    fun layeredSizerIndex(children: List<PaywallNode>, isVisible: (PaywallNode) -> Boolean): Int =
        children.indexOfFirst { child ->
            val pos = child.style?.position
            // A hidden child can never size the box, and a child with no style or any other
            // position value counts as in flow.
            isVisible(child) && pos != "absolute" && pos != "fixed" && pos != "relative"
        }

    /** Coerce a dimension to a finite, non-negative value; a non-finite value yields `0.0`. */
    fun nonNeg(value: Double): Double =
        if (value.isFinite()) value.coerceAtLeast(0.0) else 0.0

    /**
     * Clamp a dimension used as an *upper bound* (where silently dropping it would change layout).
     * Finite values are clamped to `[0, [MAX_DIMENSION]]`; a non-finite value yields `0.0` so the
     * caller formats to a fixed token ("0") instead of throwing on Infinity/NaN.
     */
    fun clampDimension(value: Double): Double =
        if (value.isFinite()) value.coerceIn(0.0, MAX_DIMENSION) else 0.0

    /** Floor for a marquee cycle in milliseconds, so a cycle is never faster than this. */
    private const val MIN_MARQUEE_MS = 1500

    /**
     * An animation duration in milliseconds: [duration], or [fallback] when it is null, never
     * below zero.
     */
    fun safeDurationMs(duration: Int?, fallback: Int): Int =
        (duration ?: fallback).coerceAtLeast(0)

    /**
     * Pick the active locale's translation pack, fall back to the root tree unchanged.
     *
     * Order of lookup:
     *  1. Exact match on the requested locale (e.g. `pt-BR`).
     *  2. Language-prefix match (e.g. `pt` when caller asked for `pt-BR`).
     *  3. Fall back to the root tree unchanged.
     *
     * Per-id fields are overlaid onto a matching copy of the tree's authored strings; ids are
     * matched recursively against every page root so per-page text rewrites too.
     */
    fun applyTranslation(tree: PaywallTree, locale: String?): PaywallTree {
        // With no translations or no locale the same tree instance is returned.
        val translations = tree.translations ?: return tree
        if (locale.isNullOrEmpty()) return tree
        // For "pt-BR" the pack key "pt-BR" is tried, then "pt"; key lookup itself is
        // case-sensitive, and a locale with no hyphen just repeats the same key.
        val pack = translations[locale]
            ?: translations[locale.substringBefore('-')]
            ?: return tree
        return tree.copy(
            root = applyTranslationNode(pack, tree.root),
            pages = tree.pages?.map { page ->
                page.copy(root = applyTranslationNode(pack, page.root))
            },
        )
    }

    private fun applyTranslationNode(
        pack: Map<String, PaywallTreeTranslationEntry>,
        node: PaywallNode,
        depth: Int = 0,
    ): PaywallNode {
        // Past the depth cap the subtree is returned untranslated rather than recursing further.
        if (depth > MAX_TREE_DEPTH) return node
        val override = pack[node.id]
        val replaced = if (override != null) applyOverride(node, override) else node
        // The override is applied before descending, and only stack nodes are descended into, so
        // children of other node types keep their authored strings.
        return if (replaced is PaywallStackNode) {
            replaced.copy(children = replaced.children.map { applyTranslationNode(pack, it, depth + 1) })
        } else {
            replaced
        }
    }

    /**
     * Fields the entry leaves null keep their authored value; node types not listed here pass
     * through unchanged.
     */
    private fun applyOverride(node: PaywallNode, o: PaywallTreeTranslationEntry): PaywallNode = when (node) {
        is PaywallTextNode -> node.copy(text = o.text ?: node.text)
        is PaywallButtonNode -> node.copy(text = o.text ?: node.text)
        is PaywallImageNode -> node.copy(url = o.url ?: node.url)
        is PaywallVideoNode -> node.copy(url = o.url ?: node.url)
        is PaywallLottieNode -> node.copy(url = o.url ?: node.url)
        is PaywallTestimonialNode -> node.copy(quote = o.text ?: node.quote)
        is PaywallCustomNode -> node.copy(html = o.text ?: node.html, url = o.url ?: node.url)
        else -> node
    }

    /**
     * Project a [PaywallPageNode] onto a [PaywallTree] so multi-page paywalls reuse the same
     * renderer. Page-local `theme_override` shallow-merges over the tree theme.
     */
    fun pageToTree(tree: PaywallTree, page: PaywallPageNode): PaywallTree {
        // Clearing pages keeps the projected single-page tree from being treated as multi-page
        // again.
        val theme = page.themeOverride?.applyTo(tree.theme) ?: tree.theme
        return tree.copy(theme = theme, root = page.root, pages = null)
    }

    /**
     * Resolve the products a selector should render: visible by [visibleIf], restricted to
     * [PaywallProductSelectorNode.productIds] when set (in author order), else the full visible list.
     */
    fun selectorProducts(
        node: PaywallProductSelectorNode,
        all: List<PaywallProduct>,
        ctx: PaywallUserContext?,
    ): List<PaywallProduct> {
        // Visibility is filtered first, so an id listed in productIds but hidden for this user is
        // silently dropped, as is an unknown id; a repeated id yields the product twice.
        val visible = all.filter { PaywallSupport.isProductVisible(it, ctx) }
        val ids = node.productIds
        if (ids.isNullOrEmpty()) return visible
        // If two visible products share an identifier, associateBy keeps the later one.
        val byId = visible.associateBy { it.identifier }
        return ids.mapNotNull { byId[it] }
    }

    /**
     * The initially-selected product id for a selector: [PaywallProductSelectorNode.defaultProductId] when
     * authored and present, else the first `highlight` product, else the first product (or null).
     */
    fun selectorDefaultId(node: PaywallProductSelectorNode, products: List<PaywallProduct>): String? {
        val authored = node.defaultProductId
        // An authored default is honoured only when it survived filtering; otherwise the first
        // highlighted product wins, then the first product, and an empty list gives null.
        if (authored != null && products.any { it.identifier == authored }) return authored
        return products.firstOrNull { it.highlight }?.identifier ?: products.firstOrNull()?.identifier
    }

    /** The default product id of the first selector in the tree or its pages, or null. */
    fun firstSelectorDefaultId(tree: PaywallTree, ctx: PaywallUserContext?): String? {
        // The main root is searched before page roots, each depth-first in child order, so the
        // earliest selector in that order decides.
        val all = buildList {
            add(tree.root)
            tree.pages?.forEach { add(it.root) }
        }
        val first = all.firstNotNullOfOrNull { findFirstSelector(it, 0) } ?: return null
        // Products come from the tree's full list and pass through the same selector filtering the
        // renderer uses, keeping the initial selection consistent with what is shown.
        return selectorDefaultId(first, selectorProducts(first, tree.products, ctx))
    }

    private fun findFirstSelector(node: PaywallNode, depth: Int): PaywallProductSelectorNode? {
        // Beyond the depth cap the branch counts as having no selector.
        if (depth > MAX_TREE_DEPTH) return null
        if (node is PaywallProductSelectorNode) return node
        if (node is PaywallStackNode) {
            for (c in node.children) {
                val found = findFirstSelector(c, depth + 1)
                if (found != null) return found
            }
        }
        return null
    }

    /**
     * How to draw an icon-box glyph. [Material] maps to a native system glyph rendered in the
     * authored tint; the viewer reserves [Fallback] for a name with no safe Material mapping
     * (neutral dot), and [Glyph] for a name that isn't a valid identifier (short text/emoji).
     */
    sealed interface IconRender {
        data class Glyph(val text: String) : IconRender

        data class Material(val name: String) : IconRender

        object Fallback : IconRender
    }

    /** Bullet character (U+2022). */
    const val ICON_FALLBACK_GLYPH = "\u2022"

    /** Identifier-safe icon names accepted for Material lookup (arrow-right, chevron-right, …). */
    private val ICON_IDENTIFIER = Regex("^[a-zA-Z0-9_.-]+$")

    /**
     * Classify a stored icon name for rendering. A name in the curated [isKnown] set (the
     * Material registry) resolves to a native Material glyph; a valid identifier the registry
     * doesn't cover yields [IconRender.Fallback] (a neutral dot); anything else is treated as a
     * short glyph (a legacy emoji/char). Pure so it unit-tests on the JVM; the Compose layer
     * supplies the real registry lookup as [isKnown].
     */
    fun classifyIcon(name: String, isKnown: (String) -> Boolean): IconRender {
        // Trimming first means a whitespace-only name falls back to the neutral dot.
        val n = name.trim()
        if (n.isEmpty()) return IconRender.Fallback
        // A name with characters outside the identifier set, such as an emoji, is drawn as literal
        // text; only identifier-shaped names reach the registry check.
        if (!ICON_IDENTIFIER.matches(n)) return IconRender.Glyph(n)
        return if (isKnown(n)) IconRender.Material(n) else IconRender.Fallback
    }

    /**
     * One value per star position, as produced by starFills.
     */
    enum class StarFill { FULL, HALF, EMPTY }

    /** Hard cap on how many stars a [PaywallRatingNode] may render — stops a pathological
     *  `max` from allocating a huge list. */
    const val MAX_STARS = 100

    /**
     * Per-star fill for a rating widget: clamps [value] into `[0, max]`, then fills whole stars
     * left-to-right; the first star at the fractional remainder renders [StarFill.HALF] when the
     * remainder is at least half. Total [max] entries. Pure for JVM tests.
     */
    fun starFills(value: Double, max: Int): List<StarFill> {
        // Negative max gives an empty list and max above the cap is cut to 100; e.g. value 3.7
        // with max 5 gives FULL, FULL, FULL, HALF, EMPTY, while 3.4 gives three FULL and two
        // EMPTY.
        val m = max.coerceIn(0, MAX_STARS)
        val v = value.coerceIn(0.0, m.toDouble())
        val full = v.toInt()
        val hasHalf = (v - full) >= 0.5
        return List(m) { i ->
            when {
                i < full -> StarFill.FULL
                // At most one HALF star, placed right after the last full one; when v equals m,
                // full equals m and no index reaches it.
                hasHalf && i == full -> StarFill.HALF
                else -> StarFill.EMPTY
            }
        }
    }

    /** Editor-default marquee speed (px/sec) when a node leaves its speed unset. */
    const val DEFAULT_MARQUEE_SPEED = 40.0

    /**
     * Full-cycle duration for a marquee scroll: a single copy's [contentExtentPx] at the
     * resolved [speed] (px/sec), floored at [MIN_MARQUEE_MS]. A missing or non-positive speed
     * falls back to [DEFAULT_MARQUEE_SPEED], so the divisor is never zero. Pure so the
     * bounded-duration invariant is JVM-tested.
     */
    fun marqueeDurationMs(contentExtentPx: Float, speed: Double?): Int {
        // A null, zero or negative speed uses the 40 px/sec default, so the division below never
        // divides by zero.
        val s = (speed?.takeIf { it > 0 }?.toFloat() ?: DEFAULT_MARQUEE_SPEED.toFloat())
        // Empty or negative extent skips the division and returns the floor directly.
        if (contentExtentPx <= 0f) return MIN_MARQUEE_MS
        // E.g. 600 px at 40 px/sec is 15000 ms, while 40 px gives 1000 ms and is raised to the
        // 1500 ms floor.
        val ms = ((contentExtentPx / s) * 1000f).toInt()
        return ms.coerceAtLeast(MIN_MARQUEE_MS)
    }

    /** Formats [ms] milliseconds remaining using the timer format token contract:
     *  `DD` = days, `HH` = hours, `mm` = minutes, `ss` = seconds — each 2-digit zero-padded.
     *  Any other characters are passed through verbatim and `:` is the conventional separator. */
    fun formatTimer(ms: Long, format: String?): String {
        // A null or blank format falls back to hours, minutes and seconds; negative ms clamps to
        // zero, and sub-second remainders are truncated.
        val fmt = format?.takeIf { it.isNotBlank() } ?: "HH:mm:ss"
        val total = (ms / 1000).coerceAtLeast(0)
        // Days are split out only when the format renders the DD token; otherwise they stay in the hours.
        val days = if (fmt.contains("DD")) total / 86400 else 0
        // Example: 90061000 ms is 90061 s; with "HH:mm:ss" hours stay at 25, giving "25:01:01",
        // while "DD:HH:mm:ss" gives "01:01:01:01".
        val rem = total - days * 86400
        val hours = rem / 3600
        val minutes = (rem % 3600) / 60
        val seconds = rem % 60
        // Padding only widens, so values of 100 or more print all their digits.
        fun p2(v: Long): String = v.toString().padStart(2, '0')
        // Tokens are case-sensitive and replaced in this order; substituted values are digits
        // only, so they cannot form a later token.
        return fmt
            .replace("DD", p2(days))
            .replace("HH", p2(hours))
            .replace("mm", p2(minutes))
            .replace("ss", p2(seconds))
    }

    /** Apply a CSS-style text transform name (`"uppercase"` / `"lowercase"` / `"capitalize"`). */
    fun applyTextTransform(text: String, transform: String?): String = when (transform) {
        "uppercase" -> text.uppercase(Locale.ROOT)
        "lowercase" -> text.lowercase(Locale.ROOT)
        "capitalize" -> text.split(" ").joinToString(" ") { word ->
            word.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }
        }
        else -> text
    }
}
