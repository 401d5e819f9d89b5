/*
 * Exercises the document helpers in PaywallSupport: placeholder interpolation, locale translation
 * overlays, page projection, product visibility, color parsing, icon lookup and gradient geometry.
 * It also covers instant parsing, countdown text, choosing products for tabs and trial toggles,
 * and theme merging. A shared document with three products and two translation packs, de and
 * de-AT, feeds the translation, tab and purchasable-product tests. Other inputs are built inside
 * each test, and results are read only through PaywallSupport functions or PaywallTheme and
 * PaywallThemeOverride methods.
 */
package io.beltefen.purchases

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.ui.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The document helpers in PaywallSupport, and theme merging. */
class PaywallSupportTest {
    /**
     * trialDays 0 marks the plan with no trial, unlike annual's 7.
     */
    private val monthly = PaywallProduct(identifier = "m", label = "Monthly", trialDays = 0)
    private val annual = PaywallProduct(identifier = "a", label = "Annual", badge = "Best", trialDays = 7)
    /**
     * Restricted to new users in their first 7 days after install, so a context with isNewUser =
     * false filters it out.
     */
    private val newOnly = PaywallProduct(identifier = "n", visibility = PaywallProductVisibility(isNewUser = true, daysSinceInstallMax = 7))
    /**
     * The de pack translates only the first feature and gives the first two products a label and a
     * sublabel respectively, leaving the third product untouched. de-AT sets only the CTA.
     */
    private val doc = PaywallDocument(
        header = PaywallHeader(title = "Title", subtitle = "Sub"),
        features = listOf(PaywallFeature(text = "One"), PaywallFeature(text = "Two")),
        products = listOf(monthly, annual, newOnly),
        translations = mapOf(
            "de" to PaywallTranslation(
                header = PaywallTranslationHeader(title = "Titel"),
                features = listOf(PaywallTranslationText("Eins")),
                products = listOf(PaywallTranslationProduct(label = "Monatlich"), PaywallTranslationProduct(sublabel = "Jahr")),
                cta = PaywallTranslationCta(text = "Weiter"),
            ),
            "de-AT" to PaywallTranslation(cta = PaywallTranslationCta(text = "Los")),
        ),
    )

    @Test
    fun interpolationReadsFlatThenDottedKeysAndKeepsUnknownPlaceholders() {
        // Holds a flat key that contains a dot, a nested map under plan, and a null value.
        val vars = mapOf("plan.price" to 1, "plan" to mapOf("price" to 2, "name" to "Pro"), "n" to null)
        // The flat key plan.price wins over the nested plan.price, giving 1, not 2. Spaces inside
        // braces are ignored. A missing nested key, a null value and the x-y placeholder are all
        // left exactly as written, spaces included.
        assertEquals("1 Pro {{plan.none}} {{n}} {{ x-y }}", PaywallSupport.interpolate("{{plan.price}} {{ plan.name }} {{plan.none}} {{n}} {{ x-y }}", vars))
        // Null variables leave the text unchanged; null text gives the empty string.
        assertEquals("{{a}}", PaywallSupport.interpolate("{{a}}", null))
        assertEquals("", PaywallSupport.interpolate(null, vars))
    }

    @Test
    fun aTranslationOverlaysByLocaleThenLanguageAndByPosition() {
        // de-CH has no pack of its own, so the language part, de, is used.
        val german = PaywallSupport.applyTranslation(doc, "de-CH")
        assertEquals("Titel" to "Sub", german.header.title to german.header.subtitle)
        // Features are overlaid by position: the first is replaced and the second keeps its text.
        assertEquals(listOf("Eins", "Two"), german.features.map { it.text })
        // Products are overlaid by position too. The third has no entry and keeps its default
        // empty label.
        assertEquals(listOf("Monatlich", "Annual", ""), german.products.map { it.label })
        assertEquals(listOf(null, "Jahr", null), german.products.map { it.sublabel })
        // Fields that the pack doesn't name, such as badge, stay as they were.
        assertEquals("Best" to "Weiter", german.products[1].badge to german.cta.text)
        // de-AT has an exact pack, which is used instead of de rather than merged with it, so the
        // title stays Title.
        assertEquals("Los" to "Title", PaywallSupport.applyTranslation(doc, "de-AT").let { it.cta.text to it.header.title })
        // With no matching pack, the same document instance is returned.
        assertSame(doc, PaywallSupport.applyTranslation(doc, "fr"))
    }

    @Test
    fun aPageProjectsOverTheDocument() {
        // The page supplies its own products, CTA and text color override; everything else comes
        // from the document.
        val page = PaywallPage(id = "p", products = listOf(annual), cta = PaywallCta(text = "Next"), themeOverride = PaywallThemeOverride(textColor = "#000000"))
        val projected = PaywallSupport.pageToDocument(doc.copy(pages = listOf(page)), page)
        assertEquals(listOf(annual), projected.products)
        assertEquals("Next" to "Title", projected.cta.text to projected.header.title)
        // The override changes only textColor; primaryColor keeps the default #5b5bd6.
        assertEquals("#000000" to "#5b5bd6", projected.theme.textColor to projected.theme.primaryColor)
        // The projection is a single page, so it carries no pages of its own.
        assertNull(projected.pages)
    }

    @Test
    fun productVisibilityRejectsOnlyOnKnownMismatches() {
        // Wraps a single rule in a product so each line below tests one field of
        // PaywallProductVisibility.
        fun visible(v: PaywallProductVisibility, ctx: PaywallUserContext?) = PaywallSupport.isProductVisible(PaywallProduct(visibility = v), ctx)
        // With no context, or a context whose fields are null, the rule can't be checked and the
        // product stays visible.
        assertTrue(visible(PaywallProductVisibility(isNewUser = true), null))
        assertTrue(visible(PaywallProductVisibility(isNewUser = true), PaywallUserContext()))
        // Only a known value that contradicts the rule hides the product.
        assertFalse(visible(PaywallProductVisibility(isNewUser = true), PaywallUserContext(isNewUser = false)))
        assertFalse(visible(PaywallProductVisibility(hasUsedTrial = false), PaywallUserContext(hasUsedTrial = true)))
        // Country codes match regardless of case.
        assertTrue(visible(PaywallProductVisibility(countries = listOf("us")), PaywallUserContext(country = "US")))
        assertFalse(visible(PaywallProductVisibility(platforms = listOf("ios")), PaywallUserContext(platform = "android")))
        val week = PaywallProductVisibility(daysSinceInstallMin = 3, daysSinceInstallMax = 7)
        // Install-day bounds are inclusive: 2 is below, 3 and 7 are inside, 8 is above.
        assertEquals(listOf(false, true, true, false), listOf(2, 3, 7, 8).map { visible(week, PaywallUserContext(daysSinceInstall = it)) })
    }

    @Test
    fun colorsParseEachFormAndFallBackOnBadInput() {
        // The three-digit form doubles each digit, f80 to FF8800, and is opaque.
        assertEquals(Color(0xFFFF8800), PaywallSupport.parseColor("#f80"))
        assertEquals(Color(0xFF112233), PaywallSupport.parseColor(" #112233 "))
        // In the eight-digit form alpha comes last, so 80 ends up as the alpha of
        // Color(0x80112233).
        assertEquals(Color(0x80112233), PaywallSupport.parseColor("#11223380"))
        // In rgba, 300 clamps to 255, 12.7 becomes 12, and alpha 0.5 becomes 127, so fractions are
        // cut rather than rounded.
        assertEquals(Color(255, 12, 0, 127), PaywallSupport.parseColor("rgba(300, 12.7, 0, 0.5)"))
        assertEquals(Color(1, 2, 3), PaywallSupport.parseColor("rgb(1,2,3)"))
        // Bad hex, a wrong digit count, too few rgb parts, a color name or null all return the
        // fallback given.
        for (bad in listOf("#zzz", "#12345", "rgb(1,2)", "blue", null)) assertEquals(Color.Red, PaywallSupport.parseColor(bad, Color.Red))
        // withAlpha takes alpha on a 0–255 scale, so 128 is about 0.5.
        assertEquals(0.5f, PaywallSupport.withAlpha(Color.Red, 128).alpha, 0.01f)
        // The key discount maps to a fixed color. The lookup is case-sensitive, so Discount gets
        // the fallback.
        assertEquals(Color(0xFF10B981), PaywallSupport.urgencyTone("discount", Color.Red))
        assertEquals(Color.Red, PaywallSupport.urgencyTone("Discount", Color.Red))
    }

    @Test
    fun iconsMapByNameWithTimelineFallingBackToFeatures() {
        // featureIcon maps Lightning to Bolt and uses Check when the name is null.
        assertSame(Icons.Filled.Bolt, PaywallSupport.featureIcon("Lightning"))
        assertSame(Icons.Filled.Check, PaywallSupport.featureIcon(null))
        // timelineIcon has its own entry for unlock; bolt is not among them and falls through to
        // the feature mapping.
        assertSame(Icons.Filled.LockOpen, PaywallSupport.timelineIcon("unlock"))
        assertSame(Icons.Filled.Bolt, PaywallSupport.timelineIcon("bolt"))
    }

    @Test
    fun gradientPointsFollowTheAngle() {
        // Angle 0 runs from bottom center to top center in unit coordinates.
        val (start, end) = PaywallSupport.gradientUnitPoints(0.0)
        assertEquals(0.5f to 1f, start)
        assertEquals(0.5f to 0f, end)
        // At 90 degrees the gradient runs left to right. Tolerances absorb trigonometric rounding.
        val (from, to) = PaywallSupport.gradientUnitPoints(90.0)
        assertEquals(0f, from.first, 1e-6f)
        assertEquals(1f, to.first, 1e-6f)
        assertEquals(0.5f, to.second, 1e-6f)
    }

    @Test
    fun instantsParseWithOrWithoutFractionOrOffsetAndCountdownsFormat() {
        // Epoch millis for the first string; every variant below must land on this value, or on
        // this value plus its fraction.
        val millis = 1_781_567_999_000L
        assertEquals(millis, PaywallSupport.parseInstantMillis("2026-06-15T23:59:59Z"))
        // A fractional part adds its milliseconds, here 123.
        assertEquals(millis + 123, PaywallSupport.parseInstantMillis("2026-06-15T23:59:59.123Z"))
        // The +02:00 offset is subtracted, so the later local time gives the same instant.
        assertEquals(millis, PaywallSupport.parseInstantMillis("2026-06-16T01:59:59+02:00"))
        // The legacy parser applies the offset but drops the .5 fraction.
        assertEquals(millis, PaywallSupport.parseInstantMillisLegacy("2026-06-16T01:59:59.5+02:00"))
        // A string with no offset is expected to give the same value as the Z form.
        assertEquals(millis, PaywallSupport.parseInstantMillis("2026-06-15T23:59:59"))
        assertNull(PaywallSupport.parseInstantMillis("June 15"))
        assertNull(PaywallSupport.parseInstantMillis(" "))
        // 90,061,000 ms is 1 day, 1 h, 1 m and 1 s. From one day up the format turns into days,
        // hours and minutes, and seconds are dropped.
        assertEquals("1d 01h 01m", PaywallSupport.formatCountdown(90_061_000))
        // 3,725,999 ms is 1 h, 2 m and 5.999 s; the leftover milliseconds are floored, so 05 is
        // shown.
        assertEquals("01:02:05", PaywallSupport.formatCountdown(3_725_999))
        // Negative durations show as zeros.
        assertEquals("00:00:00", PaywallSupport.formatCountdown(-1))
    }

    @Test
    fun tabsTrialsComparisonAndPurchasableProducts() {
        // The tab lists a twice and n once; the product m is not listed.
        val tab = PaywallTab(productIds = listOf("a", "n", "a"))
        // The duplicate id yields the product only once.
        assertEquals(listOf(annual, newOnly), PaywallSupport.productsForTab(doc.products, tab))
        // A tab with no ids shows all products.
        assertEquals(doc.products, PaywallSupport.productsForTab(doc.products, PaywallTab()))

        // onProductId names a product that isn't in the list.
        val toggle = PaywallFreeTrialToggle(onProductId = "gone", offProductId = "a")
        // Because the on product is missing, both toggle states resolve to the off product a.
        assertEquals("a" to "a", PaywallSupport.freeTrialProductId(toggle, doc.products, true) to PaywallSupport.freeTrialProductId(toggle, doc.products, false))
        // With no ids set, the first product is used.
        assertEquals("m", PaywallSupport.freeTrialProductId(PaywallFreeTrialToggle(), doc.products, false))
        assertEquals("m", PaywallSupport.freeTrialProductId(PaywallFreeTrialToggle(), listOf(monthly), true))
        // With no products, no id can be chosen.
        assertNull(PaywallSupport.freeTrialProductId(toggle, emptyList(), true))

        // featureMatches is keyed by the feature index as a string.
        val matched = annual.copy(featureMatches = mapOf("0" to false, "1" to true))
        // An index with no entry, here 2, counts as included.
        assertEquals(listOf(false, true, true), (0..2).map { PaywallSupport.comparisonIncluded(matched, it) })
        assertTrue(PaywallSupport.comparisonIncluded(monthly, 0))

        val returning = PaywallUserContext(isNewUser = false)
        // With no page, the tab narrows the products, and visibility then drops newOnly for a
        // returning user.
        assertEquals(listOf(annual), PaywallSupport.purchasableProducts(doc, null, tab, returning))
        val page = PaywallPage(products = listOf(newOnly, monthly))
        // A page's products take the place of the document's, and the same visibility filter
        // applies.
        assertEquals(listOf(monthly), PaywallSupport.purchasableProducts(doc, page, null, returning))
    }

    @Test
    fun themesMergeAndOverridesApply() {
        val base = PaywallTheme(primaryColor = "#ff0000", titleSize = 20.0, cardBackground = "#111111")
        // Non-null fields of the argument win. Fields it leaves null keep the base values, so
        // primaryColor and cardBackground survive.
        val merged = base.mergedWith(PaywallTheme(textColor = "#000000", titleSize = 28.0))
        assertEquals(listOf("#ff0000", "#0a0a0a", "#000000", "#111111"), listOf(merged.primaryColor, merged.background, merged.textColor, merged.cardBackground))
        assertEquals(28.0, merged.titleSize!!, 0.0)
        // A null argument returns the base instance itself.
        assertSame(base, base.mergedWith(null))
        val overridden = PaywallThemeOverride(titleSize = 30.0, backgroundType = "gradient").applyTo(base)
        // An override changes only the fields it sets.
        assertEquals(base.copy(titleSize = 30.0, backgroundType = "gradient"), overridden)
        assertEquals(base, PaywallThemeOverride().applyTo(base))
    }
}
