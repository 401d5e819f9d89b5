/*
 * Converts a paywall document and its raw strings into what the Compose UI draws: placeholder
 * text, locale overlays, per-page documents, visible product lists, colors, icons, gradient
 * endpoints, parsed timestamps and countdown labels. Every function is stateless and depends only
 * on its arguments; the compiled placeholder regex is the only field. purchasableProducts ties the
 * product path together by applying a page, then the visibility rules, then the tab filter, in
 * that order. The other helpers stand alone and the renderer calls them per value.
 */
package io.beltefen.purchases

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Locale
import java.util.TimeZone

import kotlin.math.cos
import kotlin.math.sin

/** Pure helpers for paywall rendering. */
internal object PaywallSupport {

  // ── Mustache-lite placeholder interpolation ──────────────────────────────
  //
  // Supports both `{{ a.b.c }}` (dot path) and any flat-key entry in `variables`.

  private val PLACEHOLDER = Regex("""\{\{\s*([\w.]+)\s*}}""")

  /**
   * Each {{ key }} match is resolved through lookup. A key that resolves to null leaves its
   * placeholder text in place. Keys may hold only word characters and dots, so something like {{
   * a-b }} never matches and stays as written.
   */
  fun interpolate(value: String?, variables: Map<String, Any?>?): String {
    // A null value becomes an empty string. With no variables, the text comes back unchanged,
    // placeholders included.
    if (value.isNullOrEmpty() || variables.isNullOrEmpty()) return value ?: ""
    return PLACEHOLDER.replace(value) { m ->
      val key = m.groupValues[1]
      val resolved: Any? = lookup(variables, key)
      resolved?.toString() ?: m.value // keep placeholder visible
    }
  }

  @Suppress("UNCHECKED_CAST")
  private fun lookup(vars: Map<String, Any?>, path: String): Any? {
    // An exact flat key wins over nested traversal. With both {"plan.price": 1} and {"plan":
    // {"price": 2}}, the lookup yields 1.
    if (vars.containsKey(path)) return vars[path] // flat key containing dots
    var cur: Any? = vars
    // Walks nested maps one segment at a time. For {"plan": {"price": "9.99"}}, the path
    // plan.price yields "9.99". A missing segment, a null value or a non-map in the middle returns
    // null.
    for (segment in path.split(".")) {
      val map = cur as? Map<String, Any?> ?: return null
      cur = map[segment] ?: return null
    }
    return cur
  }

  // ── Translation overlay ──────────────────────────────────────────────────

  /**
   * Apply the active locale's translation overlay onto the document. Returns
   * the (possibly modified) document. Strings missing from the overlay fall
   * back to the default-language value.
   */
  fun applyTranslation(doc: PaywallDocument, locale: String?): PaywallDocument {
    // With no translations, no locale, or no overlay for the locale, the same document instance
    // comes back.
    val translations = doc.translations ?: return doc
    if (locale.isNullOrEmpty()) return doc
    // Tries the full tag first, then the language part. For "pt-BR", the lookup checks "pt-BR" and
    // then "pt".
    val t = translations[locale] ?: translations[locale.substringBefore('-')] ?: return doc
    // Features and products are matched to overlay entries by list position. A shorter overlay
    // leaves the remaining items in the default language, and any field the overlay omits keeps
    // its base value.
    return doc.copy(
      header = doc.header.copy(
        title = t.header?.title ?: doc.header.title,
        subtitle = t.header?.subtitle ?: doc.header.subtitle,
      ),
      features = doc.features.mapIndexed { idx, f ->
        f.copy(text = t.features?.getOrNull(idx)?.text ?: f.text)
      },
      products = doc.products.mapIndexed { idx, p ->
        p.copy(
          label = t.products?.getOrNull(idx)?.label ?: p.label,
          sublabel = t.products?.getOrNull(idx)?.sublabel ?: p.sublabel,
          badge = t.products?.getOrNull(idx)?.badge ?: p.badge,
        )
      },
      cta = doc.cta.copy(
        text = t.cta?.text ?: doc.cta.text,
        microtext = t.cta?.microtext ?: doc.cta.microtext,
      ),
      footer = doc.footer.copy(restoreText = t.footer?.restoreText ?: doc.footer.restoreText),
    )
  }

  // ── Page resolution ─────────────────────────────────────────────────────

  /**
   * Resolve a page on top of the base document. The page may carry partial
   * overrides — null fields fall back to the base.
   */
  fun pageToDocument(doc: PaywallDocument, page: PaywallPage): PaywallDocument {
    // Fields that are null on the page fall back to the base document, and the theme override is
    // merged onto the base theme through applyTo. Clearing pages makes the result a single flat
    // page.
    return doc.copy(
      theme = page.themeOverride?.applyTo(doc.theme) ?: doc.theme,
      header = page.header ?: doc.header,
      features = page.features ?: doc.features,
      products = page.products ?: doc.products,
      cta = page.cta ?: doc.cta,
      visibility = page.visibility ?: doc.visibility,
      pages = null,
    )
  }

  // ── Visibility ──────────────────────────────────────────────────────────

  fun isProductVisible(product: PaywallProduct, ctx: PaywallUserContext?): Boolean {
    // A product with no visibility rules, or a call without user context, is always visible.
    val v = product.visibility ?: return true
    if (ctx == null) return true
    // Each rule rejects only when the rule and the matching context value are both present.
    // Unknown user data therefore never hides a product.
    if (v.isNewUser != null && ctx.isNewUser != null && v.isNewUser != ctx.isNewUser) return false
    if (v.hasUsedTrial != null && ctx.hasUsedTrial != null && v.hasUsedTrial != ctx.hasUsedTrial) return false
    // Country and platform comparisons ignore case. A non-empty list acts as an allow-list.
    if (!v.countries.isNullOrEmpty() && ctx.country != null) {
      if (v.countries.none { it.equals(ctx.country, ignoreCase = true) }) return false
    }
    if (!v.platforms.isNullOrEmpty() && ctx.platform != null) {
      if (v.platforms.none { it.equals(ctx.platform, ignoreCase = true) }) return false
    }
    val days = ctx.daysSinceInstall
    // The install-age bounds are inclusive. With a minimum of 3 and a maximum of 7, days 3 through
    // 7 pass.
    if (v.daysSinceInstallMin != null && days != null && days < v.daysSinceInstallMin) return false
    if (v.daysSinceInstallMax != null && days != null && days > v.daysSinceInstallMax) return false
    return true
  }

  // ── Color parsing ───────────────────────────────────────────────────────

  /** Parse #RGB, #RRGGBB, #RRGGBBAA, or `rgba(r,g,b,a)` into a Compose Color. */
  fun parseColor(value: String?, fallback: Color = Color.Unspecified): Color {
    if (value.isNullOrBlank()) return fallback
    val v = value.trim()
    return try {
      if (v.startsWith("#")) {
        val hex = v.substring(1)
        when (hex.length) {
          3 -> {
            // Each short-form digit is doubled, so "#f80" becomes ff, 88, 00.
            val r = hex[0].toString().repeat(2).toInt(16)
            val g = hex[1].toString().repeat(2).toInt(16)
            val b = hex[2].toString().repeat(2).toInt(16)
            Color(r, g, b)
          }
          6 -> Color(
            red = hex.substring(0, 2).toInt(16),
            green = hex.substring(2, 4).toInt(16),
            blue = hex.substring(4, 6).toInt(16),
          )
          // The eight-digit form reads alpha from the last pair (RRGGBBAA), not the first.
          8 -> Color(
            red = hex.substring(0, 2).toInt(16),
            green = hex.substring(2, 4).toInt(16),
            blue = hex.substring(4, 6).toInt(16),
            alpha = hex.substring(6, 8).toInt(16),
          )
          else -> fallback
        }
      } else if (v.startsWith("rgb")) {
        // rgba(r, g, b, a) — parse with a simple numeric scan.
        val nums = Regex("""[-+]?[0-9]*\.?[0-9]+""")
          .findAll(v)
          .map { it.value }
          .toList()
        // Channels are truncated and clamped to 0–255, so "12.7" gives 12 and "300" gives 255.
        // Fewer than three numbers falls back.
        if (nums.size >= 3) {
          val r = nums[0].toFloat().toInt().coerceIn(0, 255)
          val g = nums[1].toFloat().toInt().coerceIn(0, 255)
          val b = nums[2].toFloat().toInt().coerceIn(0, 255)
          // Alpha is read as a 0–1 fraction. For example, 0.5 * 255 = 127.5, which truncates to
          // 127. Without a fourth number, the color is opaque.
          val a = if (nums.size >= 4) (nums[3].toFloat() * 255).toInt().coerceIn(0, 255) else 255
          Color(r, g, b, a)
        } else fallback
      } else fallback
    } catch (_: Exception) {
      // Any hex or number parse failure, such as "#zzz", returns the fallback instead of throwing.
      fallback
    }
  }

  /** Apply a 0-255 alpha to an existing color. */
  fun withAlpha(color: Color, alpha: Int): Color = color.copy(alpha = (alpha / 255f).coerceIn(0f, 1f))

  // ── Icon name → ImageVector mapping ─────────────────────────────────────

  fun featureIcon(name: String?): ImageVector = when (name?.lowercase()) {
    "sparkles", "auto_awesome" -> Icons.Outlined.AutoAwesome
    "lightning", "bolt" -> Icons.Filled.Bolt
    "shield", "security" -> Icons.Filled.Security
    "heart", "favorite" -> Icons.Filled.Favorite
    "music", "music_note" -> Icons.Filled.MusicNote
    "headphones" -> Icons.Filled.Headphones
    "star" -> Icons.Filled.Star
    else -> Icons.Filled.Check
  }

  /**
   * Names not in this list fall through to featureIcon, so feature aliases like "star" also work
   * here. Null and unknown names end at the check icon.
   */
  fun timelineIcon(name: String?): ImageVector = when (name?.lowercase()) {
    "unlock", "lock_open", "access" -> Icons.Filled.LockOpen
    "bell", "notification", "reminder" -> Icons.Filled.NotificationsActive
    "calendar", "date" -> Icons.Filled.CalendarMonth
    "card", "payment", "billing" -> Icons.Filled.Payments
    else -> featureIcon(name)
  }

  // ── Gradient angle math ─────────────────────────────────────────────────

  /** Compute (start, end) unit-point pairs for a Brush.linearGradient. */
  fun gradientUnitPoints(angleDeg: Double): Pair<Pair<Float, Float>, Pair<Float, Float>> {
    // Angle 0 points straight up: x = 0 and y = -1, so the gradient starts at (0.5, 1) and ends at
    // (0.5, 0). Angle 90 goes from (0, 0.5) to (1, 0.5).
    val rad = angleDeg * Math.PI / 180.0
    val x = sin(rad)
    val y = -cos(rad)
    // The start and end points mirror each other around the center (0.5, 0.5), so every coordinate
    // stays within 0–1.
    val startX = (0.5 - 0.5 * x).toFloat()
    val startY = (0.5 - 0.5 * y).toFloat()
    val endX = (0.5 + 0.5 * x).toFloat()
    val endY = (0.5 + 0.5 * y).toFloat()
    return Pair(startX to startY, endX to endY)
  }

  // ── Timestamps & countdown formatting ───────────────────────────────────

  /**
   * Parse an ISO-8601 instant such as `2026-06-15T23:59:59Z`, with or without
   * a `.fff` fraction, into epoch millis. Tries java.time.Instant first and
   * falls back to SimpleDateFormat-based parsing:
   *
   *   1. SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX") on the string with the
   *      fractional seconds stripped.
   *   2. As a last resort, SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss") in UTC on
   *      the same stripped string.
   */
  fun parseInstantMillis(iso: String?): Long? {
    if (iso.isNullOrBlank()) return null
    return try {
      // Any Throwable from Instant.parse, not only a format error, sends the input to the legacy
      // path.
      Instant.parse(iso).toEpochMilli()
    } catch (_: Throwable) {
      parseInstantMillisLegacy(iso)
    }
  }

  internal fun parseInstantMillisLegacy(iso: String): Long? {
    // Strips every dot followed by digits, so "23:59:59.123Z" becomes "23:59:59Z" before either
    // pattern is tried.
    val withoutFraction = iso.replace(Regex("\\.\\d+"), "")
    runCatching {
      @Suppress("SimpleDateFormat")
      val sdfZ = SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        Locale.US,
      )
      // The XXX pattern accepts either "Z" or an offset like "+02:00". A null parse result or an
      // exception moves on to the naive pattern.
      sdfZ.parse(withoutFraction)?.time
    }.getOrNull()?.let { return it }
    // As a last resort, treat the timestamp as UTC without an offset.
    return runCatching {
      @Suppress("SimpleDateFormat")
      val naive = SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ss",
        Locale.US,
      ).apply { timeZone = TimeZone.getTimeZone("UTC") }
      // A timestamp without an offset is read as UTC. The method returns null if this parse also
      // fails.
      naive.parse(withoutFraction)?.time
    }.getOrNull()
  }

  fun formatCountdown(ms: Long): String {
    // Negative input clamps to zero and prints "00:00:00". Milliseconds are truncated, so 1999 ms
    // counts as 1 second.
    val total = (ms / 1000).coerceAtLeast(0)
    val days = total / 86400
    val hours = (total % 86400) / 3600
    val minutes = (total % 3600) / 60
    val seconds = total % 60
    // 90,061,000 ms is 1 day, 1 hour, 1 minute and 1 second, which prints "1d 01h 01m" with the
    // seconds dropped. 3,725,000 ms prints "01:02:05".
    return if (days > 0) {
      "${days}d ${hours.pad()}h ${minutes.pad()}m"
    } else {
      "${hours.pad()}:${minutes.pad()}:${seconds.pad()}"
    }
  }

  /**
   * Pads to at least two digits and never truncates longer values.
   */
  private fun Long.pad() = toString().padStart(2, '0')

  /**
   * Unlike the icon lookups, tone names are matched with exact case.
   */
  fun urgencyTone(tone: String?, fallback: Color): Color = when (tone) {
    "trial" -> Color(0xFF6366F1)
    "discount" -> Color(0xFF10B981)
    "limited" -> Color(0xFFF59E0B)
    "lastChance" -> Color(0xFFEF4444)
    else -> fallback
  }

  // ── Product picking ─────────────────────────────────────────────────────

  fun productsForTab(products: List<PaywallProduct>, tab: PaywallTab?): List<PaywallProduct> {
    // A missing tab or an empty id list means no filtering at all.
    if (tab == null || tab.productIds.isEmpty()) return products
    val wanted = tab.productIds.toHashSet()
    // The result keeps the products' own order, not the order of the tab's ids. Duplicate ids in
    // the tab change nothing.
    return products.filter { wanted.contains(it.identifier) }
  }

  /**
   * Pick the right product to commit to for the free-trial toggle on/off state.
   * When the configured ID for the requested side isn't among the products,
   * falls back to the first product with (on) or without (off) a trial, then
   * to the first product.
   */
  fun freeTrialProductId(
    toggle: PaywallFreeTrialToggle,
    products: List<PaywallProduct>,
    on: Boolean,
  ): String? {
    // The result is null only when the product list is empty. Otherwise it always returns some
    // identifier.
    if (products.isEmpty()) return null
    if (on) {
      toggle.onProductId?.let { id -> if (products.any { it.identifier == id }) return id }
      // Fall back to any product that has a trial configured.
      val fallback = products.firstOrNull { (it.trialDays ?: 0) > 0 }
      // When no product has a positive trialDays, the first product is used even though it has no
      // trial.
      return fallback?.identifier ?: products.first().identifier
    } else {
      toggle.offProductId?.let { id -> if (products.any { it.identifier == id }) return id }
      // A null trialDays counts as no trial, which matches the off side.
      val fallback = products.firstOrNull { (it.trialDays ?: 0) <= 0 }
      return fallback?.identifier ?: products.first().identifier
    }
  }

  // ── Comparison feature matrix ───────────────────────────────────────────

  /**
   * Returns true if `product` includes `featureIndex`. When `featureMatches`
   * is unset for this product (or doesn't mention this index), default to
   * included.
   */
  fun comparisonIncluded(product: PaywallProduct, featureIndex: Int): Boolean {
    val matches = product.featureMatches ?: return true
    // Keys are the feature index as a string, such as "2". Only an explicit false excludes a
    // feature; a missing key or any other value counts as included.
    return matches[featureIndex.toString()] != false
  }

  // ── Resolve the full visible-product list for a document ────────────────

  /**
   * Resolves the document for the active page, then returns the products
   * that pass the visibility and tab filters.
   */
  fun purchasableProducts(
    doc: PaywallDocument,
    page: PaywallPage?,
    tab: PaywallTab?,
    ctx: PaywallUserContext?,
  ): List<PaywallProduct> {
    // The page is applied first, so visibility rules and the tab filter act on the page's own
    // products when it overrides them.
    val projected = page?.let { pageToDocument(doc, it) } ?: doc
    val visible = projected.products.filter { isProductVisible(it, ctx) }
    // Tab filtering runs last. A tab that names a hidden product still does not show that product.
    return productsForTab(visible, tab)
  }
}
