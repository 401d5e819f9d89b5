/*
 * Tests PaywallTreeSupport, the helpers that render node trees, together with RenderContext.tr and
 * paywallTrBinding. They cover namespaced token interpolation, per-node visibility rules, id-keyed
 * translation packs applied across the root and pages, and page projection. They also cover
 * product selectors, icon classification, star fills, marquee timing, timer and text formatting,
 * and the clamps on layout values. Fixtures are a few products and a German user context, and the
 * stack and visible helpers cut boilerplate. Nothing is shared between tests beyond these
 * immutable values.
 */
package io.beltefen.purchases

import io.beltefen.purchases.PaywallTreeSupport.IconRender
import io.beltefen.purchases.PaywallTreeSupport.StarFill.EMPTY
import io.beltefen.purchases.PaywallTreeSupport.StarFill.FULL
import io.beltefen.purchases.PaywallTreeSupport.StarFill.HALF
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** PaywallTreeSupport, RenderContext.tr and the tr binding. */
class PaywallTreeSupportTest {
    private val monthly = PaywallProduct(identifier = "m", label = "Monthly", price = "$4.99")
    private val annual = PaywallProduct(identifier = "a", label = "Annual", highlight = true, trialDays = 7)
    /**
     * Limited to US, so the German context below hides it.
     */
    private val usOnly = PaywallProduct(identifier = "us", visibility = PaywallProductVisibility(countries = listOf("US")))
    private val german = PaywallUserContext(country = "DE")

    /**
     * Every stack gets the id root; duplicate ids don't matter to these tests.
     */
    private fun stack(vararg children: PaywallNode) = PaywallStackNode(id = "root", children = children.toList())

    /**
     * Wraps one rule in a text node's visibleIf so each assertion varies just the context,
     * subscription flag or locale.
     */
    private fun visible(rule: PaywallVisibilityRule, ctx: PaywallUserContext? = null, subscribed: Boolean? = null, locale: String? = null) =
        PaywallTreeSupport.isNodeVisible(PaywallTextNode(visibleIf = rule), ctx, subscribed, locale)

    @Test
    fun interpolationResolvesEachNamespaceAndBlanksTheRest() {
        // Mixes the var, product and theme namespaces with a bare name, an unknown namespace and a
        // product field that monthly lacks.
        val text = "{{var.name}} {{ product.price }} {{theme.primary}} {{var.a.b}}|{{plain}}|{{other.x}}|{{product.badge}}"
        val resolved = PaywallTreeSupport.interpolate(
            text, mapOf("name" to "Ann", "a.b" to "dotted"), PaywallTreeSupport.productTokens(monthly), PaywallTreeSupport.themeTokens(PaywallTheme()),
        )
        // var.a.b reads the flat key a.b. The bare name, the unknown namespace and the missing
        // badge all become empty. PaywallSupport.interpolate, by contrast, keeps unresolved
        // placeholders.
        assertEquals("Ann $4.99 #5b5bd6 dotted|||", resolved)
        assertEquals("", PaywallTreeSupport.interpolate(null, null))
        assertEquals("no tokens", PaywallTreeSupport.interpolate("no tokens", null))
    }

    @Test
    fun nodeVisibilityFollowsUserRulesSubscriptionAndLocale() {
        // A node with no rule is visible.
        assertTrue(PaywallTreeSupport.isNodeVisible(PaywallTextNode(), german))
        assertFalse(visible(PaywallVisibilityRule(countries = listOf("US")), german))
        // With no user context, a country rule can't be checked, so the node stays visible.
        assertTrue(visible(PaywallVisibilityRule(countries = listOf("US"))))
        assertFalse(visible(PaywallVisibilityRule(isSubscribed = true), subscribed = false))
        // An unknown subscription state leaves the node visible.
        assertTrue(visible(PaywallVisibilityRule(isSubscribed = true)))
        // Locale matching compares the full tag, so pt doesn't match pt-BR, but case is ignored.
        assertFalse(visible(PaywallVisibilityRule(locales = listOf("pt-BR")), locale = "pt"))
        assertTrue(visible(PaywallVisibilityRule(locales = listOf("pt-BR")), locale = "PT-br"))
    }

    @Test
    fun translationPacksOverlayExactThenLanguageAndReachPages() {
        // Translations are keyed by node id. The pt pack covers title and hero, pt-BR covers only
        // title, and the page reuses the id title.
        val tree = PaywallTree(
            root = stack(PaywallTextNode(id = "title", text = "Hello"), PaywallImageNode(id = "hero", url = "en.png"), PaywallButtonNode(id = "cta", text = "Buy")),
            pages = listOf(PaywallPageNode(id = "p", root = stack(PaywallTextNode(id = "title", text = "Hello")))),
            translations = mapOf(
                "pt" to mapOf("title" to PaywallTreeTranslationEntry(text = "Olá"), "hero" to PaywallTreeTranslationEntry(url = "pt.png")),
                "pt-BR" to mapOf("title" to PaywallTreeTranslationEntry(text = "Oi")),
            ),
        )
        val brazil = PaywallTreeSupport.applyTranslation(tree, "pt-BR")
        assertEquals("Oi", (brazil.findNode("title") as PaywallTextNode).text)
        // The exact pt-BR pack is used alone, not merged with pt, so hero keeps en.png. cta has no
        // entry in any pack.
        assertEquals("en.png" to "Buy", (brazil.findNode("hero") as PaywallImageNode).url to (brazil.findNode("cta") as PaywallButtonNode).text)
        // pt-PT has no pack, so the language pack pt applies.
        val portugal = PaywallTreeSupport.applyTranslation(tree, "pt-PT")
        assertEquals("pt.png", (portugal.findNode("hero") as PaywallImageNode).url)
        // Packs also reach page roots.
        assertEquals("Olá", ((portugal.pages!!.single().root as PaywallStackNode).children.single() as PaywallTextNode).text)
        // With no matching pack, the same tree instance is returned.
        assertSame(tree, PaywallTreeSupport.applyTranslation(tree, "fr"))
    }

    @Test
    fun aPageBecomesASinglePageTreeWithItsThemeOverride() {
        val page = PaywallPageNode(id = "p", root = stack(PaywallSpacerNode()), themeOverride = PaywallThemeOverride(primaryColor = "#ff0000"))
        val tree = PaywallTree(theme = PaywallTheme(background = "#000001"), pages = listOf(page))
        val projected = PaywallTreeSupport.pageToTree(tree, page)
        // The page override replaces primaryColor, while background comes from the tree theme.
        assertEquals("#ff0000" to "#000001", projected.theme.primaryColor to projected.theme.background)
        // The page root is reused as it is, not copied.
        assertSame(page.root, projected.root)
        assertNull(projected.pages)
    }

    @Test
    fun selectorsListVisibleProductsInAuthorOrderAndPickADefault() {
        val all = listOf(monthly, annual, usOnly)
        // Lists us, which is hidden for DE, and gone, which matches no product. The default points
        // at us.
        val selector = PaywallProductSelectorNode(productIds = listOf("us", "a", "m", "gone"), defaultProductId = "us")
        val shown = PaywallTreeSupport.selectorProducts(selector, all, german)
        // Products follow the selector's order, and unknown or hidden ones are dropped.
        assertEquals(listOf("a", "m"), shown.map { it.identifier })
        // A selector with no ids lists the visible products in document order.
        assertEquals(listOf(monthly, annual), PaywallTreeSupport.selectorProducts(PaywallProductSelectorNode(), all, german))
        // When the default isn't among the listed products, a is chosen from the list a, m.
        assertEquals("a", PaywallTreeSupport.selectorDefaultId(selector, shown))
        // When the default is listed, it is used.
        assertEquals("us", PaywallTreeSupport.selectorDefaultId(selector, all))
        // With no default and no highlighted product, the first one, m, is used.
        assertEquals("m", PaywallTreeSupport.selectorDefaultId(PaywallProductSelectorNode(), listOf(monthly, usOnly)))
        assertNull(PaywallTreeSupport.selectorDefaultId(selector, emptyList()))
        val tree = PaywallTree(root = stack(), products = all, pages = listOf(PaywallPageNode(id = "p", root = stack(stack(selector)))))
        // The selector sits in a nested stack on a page, and its default is resolved with German
        // visibility.
        assertEquals("a", PaywallTreeSupport.firstSelectorDefaultId(tree, german))
        assertNull(PaywallTreeSupport.firstSelectorDefaultId(PaywallTree(), null))
    }

    @Test
    fun iconsStarsMarqueeTimersAndTextTransforms() {
        // Only star counts as a known Material icon name.
        val known = { name: String -> name == "star" }
        // Surrounding spaces are trimmed before the lookup.
        assertEquals(IconRender.Material("star"), PaywallTreeSupport.classifyIcon(" star ", known))
        // An unknown plain name falls back.
        assertEquals(IconRender.Fallback, PaywallTreeSupport.classifyIcon("arrow-right", known))
        // A non-name such as an emoji is drawn as a glyph.
        assertEquals(IconRender.Glyph("🔥"), PaywallTreeSupport.classifyIcon("🔥", known))
        assertEquals(IconRender.Fallback, PaywallTreeSupport.classifyIcon("  ", known))

        // 3.7 gives three full stars and a half; 3.4 gives no half star.
        assertEquals(listOf(FULL, FULL, FULL, HALF, EMPTY), PaywallTreeSupport.starFills(3.7, 5))
        assertEquals(listOf(FULL, FULL, FULL, EMPTY, EMPTY), PaywallTreeSupport.starFills(3.4, 5))
        // A rating above the count fills every star.
        assertEquals(listOf(FULL, FULL), PaywallTreeSupport.starFills(9.0, 2))
        // A negative count gives no stars, and a huge count is capped at MAX_STARS.
        assertEquals(emptyList<Any>(), PaywallTreeSupport.starFills(3.0, -1))
        assertEquals(PaywallTreeSupport.MAX_STARS, PaywallTreeSupport.starFills(1.0, 1_000).size)

        // 600 units with no speed takes 15 s, the same as a speed of 40. At speed 100 it takes
        // 600/100 = 6 s.
        assertEquals(15_000, PaywallTreeSupport.marqueeDurationMs(600f, null))
        assertEquals(6_000, PaywallTreeSupport.marqueeDurationMs(600f, 100.0))
        // A zero speed or a zero width both give 1,500 ms.
        assertEquals(1_500, PaywallTreeSupport.marqueeDurationMs(40f, 0.0))
        assertEquals(1_500, PaywallTreeSupport.marqueeDurationMs(0f, 10.0))

        // Without a format, hours run past 24: 90,061,000 ms shows as 25:01:01. With DD the same
        // value splits into days.
        assertEquals("25:01:01", PaywallTreeSupport.formatTimer(90_061_000, null))
        assertEquals("01:01:01:01", PaywallTreeSupport.formatTimer(90_061_000, "DD:HH:mm:ss"))
        // Negative time clamps to zero in the requested format.
        assertEquals("00:00", PaywallTreeSupport.formatTimer(-5_000, "mm:ss"))

        assertEquals("HELLO WORLD", PaywallTreeSupport.applyTextTransform("hello world", "uppercase"))
        assertEquals("hello", PaywallTreeSupport.applyTextTransform("HeLLo", "lowercase"))
        // capitalize uppercases the first letter of each word.
        assertEquals("Hello World", PaywallTreeSupport.applyTextTransform("hello world", "capitalize"))
        // An unknown transform leaves the text unchanged.
        assertEquals("hello", PaywallTreeSupport.applyTextTransform("hello", "shout"))
    }

    @Test
    fun layoutValuesAreClamped() {
        val absolute = PaywallSpacerNode(style = PaywallStyle(position = "absolute"))
        // Absolute-positioned children and children rejected by the predicate are skipped, so the
        // sizer is at index 2.
        assertEquals(2, PaywallTreeSupport.layeredSizerIndex(listOf(absolute, PaywallSpacerNode(id = "hidden"), PaywallSpacerNode())) { it.id != "hidden" })
        // When no child qualifies, the result is -1.
        assertEquals(-1, PaywallTreeSupport.layeredSizerIndex(listOf(absolute)) { true })
        // Zero max lines means no limit, given as null.
        assertEquals(null to 3, PaywallTreeSupport.positiveMaxLinesOrNull(0) to PaywallTreeSupport.positiveMaxLinesOrNull(3))
        assertEquals(0.0 to 0.0, PaywallTreeSupport.nonNeg(-4.0) to PaywallTreeSupport.nonNeg(Double.NaN))
        // Large values cap at MAX_DIMENSION, while infinity becomes 0, like the NaN case above.
        assertEquals(PaywallTreeSupport.MAX_DIMENSION to 0.0, PaywallTreeSupport.clampDimension(1e9) to PaywallTreeSupport.clampDimension(Double.POSITIVE_INFINITY))
        // A null duration takes the default, and a negative one becomes 0.
        assertEquals(300 to 0, PaywallTreeSupport.safeDurationMs(null, 300) to PaywallTreeSupport.safeDurationMs(-1, 300))
    }

    @Test
    fun renderContextAndTrBindingsResolveTokensForTheSelectedOrBoundProduct() {
        val tree = PaywallTree(variables = mapOf("app" to "Notes"), products = listOf(monthly, annual))
        // selectedProductId m supplies the product namespace when no product is bound.
        val context = RenderContext(tree, PaywallTheme(), null, null, null, selectedProductId = "m", onAction = {})
        val text = "{{var.app}}: {{product.label}} {{theme.text}}"
        // theme.text resolves to the default #fafafa.
        assertEquals("Notes: Monthly #fafafa", context.tr(text))
        // A bound product takes precedence over the selected id.
        assertEquals("Notes: Annual #fafafa", context.copy(boundProduct = annual).tr(text))
        // A selected id that matches nothing leaves product fields empty.
        assertEquals("Notes:  #fafafa", context.copy(selectedProductId = "none").tr(text))

        val variables = mapOf("product" to mapOf("price" to "$4.99"), "plan.name" to "Pro")
        // The binding resolves nested maps and flat dotted keys and keeps unknown placeholders.
        assertEquals("Pro at $4.99 {{missing}}", paywallTrBinding(variables)("{{plan.name}} at {{product.price}} {{missing}}"))
    }
}
