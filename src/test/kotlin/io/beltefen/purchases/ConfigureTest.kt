/*
 * Checks the Purchases.shared singleton and how configure chooses the app user id. An anonymous id
 * is kept across later configures without an id. An explicit id replaces it and is then kept in
 * the same way.
 */
package io.beltefen.purchases

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigureTest {
    /**
     * Every instance points at the same fixed local address; only configuration is checked here.
     */
    private fun configure(appUserId: String? = null) = configure("http://127.0.0.1:9", appUserId)

    @Test
    fun sharedNeedsConfigureThenKeepsTheAnonymousIdAndAnExplicitIdWins() {
        // Clears the private instance field by reflection, so shared starts unconfigured whatever
        // earlier tests left.
        Purchases::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        assertEquals(PurchaseErrorCode.NOT_CONFIGURED, assertThrows(PurchasesError::class.java) { Purchases.shared }.code)

        val first = configure()
        assertSame(first, Purchases.shared)
        assertTrue(first.isAnonymous)
        assertEquals(first.appUserId, configure().appUserId)

        val named = configure("user-1")
        assertEquals("user-1", named.appUserId)
        assertFalse(named.isAnonymous)
        // A later configure without an id keeps the explicit id instead of going back to the
        // anonymous one.
        assertEquals("user-1", configure().appUserId)
        assertNotEquals(first.appUserId, Purchases.shared.appUserId)
    }
}
