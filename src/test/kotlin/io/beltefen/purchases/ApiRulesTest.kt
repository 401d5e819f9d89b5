/*
 * Checks Api's retry, error-mapping and decoding rules against a MockWebServer that answers in
 * enqueue order. The injected sleep does not wait; it only counts the pauses between attempts.
 * Tests therefore run at once and can assert attempts and waits together, where n attempts give
 * n−1 sleeps.
 */
package io.beltefen.purchases

import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Api's retry, error and decoding rules, on scripted responses. */
@RunWith(RobolectricTestRunner::class)
class ApiRulesTest {
    private val server = MockWebServer()
    private var sleeps = 0
    private val api = Api("key", server.url("/").toString(), sleep = { sleeps++ })

    @After
    fun stop() = server.shutdown()

    private fun reply(code: Int, body: String = "") = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    @Test
    fun transientStatusesAreRetriedUntilSuccess() = runBlocking {
        // Both 503 and 429 are retried; the 200 on the third attempt succeeds after two waits.
        reply(503)
        reply(429)
        reply(200, """{"isPremium":true}""")
        assertTrue(api.fetchEntitlements("u").isPremium)
        assertEquals(3 to 2, server.requestCount to sleeps)
        // takeRequest gives the first recorded request, so the bearer header is checked on the
        // first attempt.
        assertEquals("Bearer key", server.takeRequest().getHeader("Authorization"))
    }

    @Test
    fun theLastTransientErrorIsRethrownAfterFourAttempts() {
        // Four 5xx replies use every attempt; the thrown error carries the last reply's envelope
        // message and its status 502.
        repeat(3) { reply(500) }
        reply(502, """{"error":{"message":"gateway down"}}""")
        val error = failure { api.fetchEntitlements("u") }
        assertEquals("gateway down" to 502, error.message to error.statusCode)
        assertEquals(4 to 3, server.requestCount to sleeps)
    }

    @Test
    fun aClientErrorIsNotRetriedAndKeepsTheEnvelopeMessage() {
        // A 400 is answered once with no retry, and the envelope's error field wins over its
        // message field.
        reply(400, """{"error":{"error":"bad token","message":"ignored"}}""")
        val error = failure { api.validatePurchase("u", "token") }
        assertEquals("bad token" to PurchaseErrorCode.VALIDATION_ERROR, error.message to error.code)
        assertEquals(1 to 0, server.requestCount to sleeps)
    }

    @Test
    fun aNetworkErrorIsRetriedAsNetworkError() {
        // A freed port refuses connections, so each attempt fails as a network error; three sleeps
        // mean four attempts.
        val closedPort = ServerSocket(0).use { it.localPort }
        val offline = Api("key", "http://127.0.0.1:$closedPort", sleep = { sleeps++ })
        assertEquals(PurchaseErrorCode.NETWORK_ERROR, failure { offline.fetchEntitlements("u") }.code)
        assertEquals(3, sleeps)
    }

    @Test
    fun anEmptyOrMalformedSuccessBodyIsAValidationError() {
        // A blank body and unparsable JSON both fail as VALIDATION_ERROR even though the status is
        // 200.
        reply(200, " ")
        reply(200, "{not json")
        val empty = failure { api.getOfferings("u") }
        val malformed = failure { api.getOfferings("u") }
        assertEquals(PurchaseErrorCode.VALIDATION_ERROR to 200, empty.code to empty.statusCode)
        assertTrue(empty.message!!.startsWith("Empty response body"))
        assertEquals(PurchaseErrorCode.VALIDATION_ERROR, malformed.code)
        assertTrue(malformed.message!!.startsWith("Malformed response"))
    }
}
