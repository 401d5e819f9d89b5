/*
 * Runs one attempt: it builds and executes the request through api, then returns a decoded T or
 * throws PurchasesError. Every kind of failure uses VALIDATION_ERROR with statusCode set, so the
 * status of the failed attempt stays visible to whoever handles the error.
 */
package io.beltefen.purchases

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.builtins.serializer

/**
 * Performs a single HTTP request attempt of a retried request to [path]
 * and deserializes the response using [serializer].
 */
internal class RetryRequestCall<T>(
    private val api: Api,
    private val path: String,
    private val method: String,
    private val requestBody: String?,
    private val serializer: DeserializationStrategy<T>,
) {
    suspend operator fun invoke(): T {
        val request = api.buildRequest(path, method, requestBody)
        val response = api.execute(request)

        val bodyString = response.body?.string() ?: ""

        // isSuccessful covers only 2xx codes, so a 429 or a 500 lands here, using parseError's
        // message or a fallback such as "HTTP 429".
        if (!response.isSuccessful) {
            val message = api.parseError(bodyString) ?: "HTTP ${response.code}"
            throw PurchasesError(message, PurchaseErrorCode.VALIDATION_ERROR, statusCode = response.code)
        }

        if (serializer == Unit.serializer()) {
            @Suppress("UNCHECKED_CAST")
            return Unit as T
        }

        // A successful non-Unit call with blank text, such as an empty 200, is rejected rather
        // than decoded.
        if (bodyString.isBlank()) {
            throw PurchasesError(
                "Empty response body from $path",
                PurchaseErrorCode.VALIDATION_ERROR,
                statusCode = response.code,
            )
        }

        try {
            return api.json.decodeFromString(serializer, bodyString)
        } catch (e: Exception) {
            throw PurchasesError(
                "Malformed response from $path: ${e.message}",
                PurchaseErrorCode.VALIDATION_ERROR,
                statusCode = response.code,
                cause = e,
            )
        }
    }
}
