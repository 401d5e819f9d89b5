/*
 * The README's usage example, run as an app would run it: Purchases configured on Robolectric's
 * application context against the backend at -Dexample.baseUrl, or against the backend stand-in
 * started on 127.0.0.1 when none is given. It calls a handful of jobs on the values it is given
 * (-Dexample.user, -Dexample.email, -Dexample.paywall, -Dexample.currency, -Dexample.amount) and
 * prints what comes back. Run it with: mvn -B test -Dtest=Example
 */
package io.beltefen.purchases.example

import io.beltefen.purchases.Purchases
import io.beltefen.purchases.standin.BackendStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class Example {
    private fun given(name: String, default: String) = System.getProperty("example.$name") ?: default

    @Test
    fun run() {
        val standIn = if (System.getProperty("example.baseUrl") == null) BackendStandIn().start() else null
        try {
            val baseUrl = standIn?.baseUrl ?: given("baseUrl", "")
            runBlocking { app(baseUrl) }
        } finally {
            standIn?.close()
        }
    }

    private suspend fun app(baseUrl: String) {
        val context = RuntimeEnvironment.getApplication()
        val purchases = Purchases.configure(context, apiKey = "example-key", baseUrl = baseUrl)
        println("anonymous user: ${purchases.appUserId}")
        println("premium: ${Purchases.shared.customerInfo().isPremium}")
        println("after login: ${purchases.login(given("user", "user-42"))}")
        purchases.setEmail(given("email", "ann@example.com"))
        println("offerings: ${purchases.getOfferings().offerings.map { it.identifier }}")
        println("paywall: ${purchases.getPaywall(given("paywall", "main"))?.document?.header?.title}")
        val spent = purchases.spendVirtualCurrency(given("currency", "GEMS"), given("amount", "5").toDouble(), reason = "hint")
        println("spent: $spent")
    }
}
