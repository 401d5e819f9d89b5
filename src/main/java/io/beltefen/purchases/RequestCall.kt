/*
 * Sends one request through api and decodes the reply into T with the supplied serializer. Error
 * bodies, blank bodies and decoding failures all surface as VALIDATION_ERROR PurchasesError values
 * tagged with the status code.
 */
package io.beltefen.purchases

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.builtins.serializer

/**
 * Performs an HTTP request to [path] with [requestBody]
 * and deserializes the response using [serializer].
 */
internal class RequestCall<T>(
    private val api: Api,
    private val path: String,
    private val method: String,
    private val requestBody: String?,
    private val serializer: DeserializationStrategy<T>,
) {
    suspend operator fun invoke(): T {
        val request = api.buildRequest(path, method, requestBody)
        val response = api.execute(request)

        // The body text is read once, before the status check, so the body of a failed response
        // can still be passed to parseError.
        val bodyString = response.body?.string() ?: ""

        if (!response.isSuccessful) {
            val message = api.parseError(bodyString) ?: "HTTP ${response.code}"
            throw PurchasesError(message, PurchaseErrorCode.VALIDATION_ERROR, statusCode = response.code)
        }

        // When T is Unit the body is ignored, so a 204 with no body succeeds instead of reaching
        // the blank-body check.
        if (serializer == Unit.serializer()) {
            @Suppress("UNCHECKED_CAST")
            return Unit as T
        }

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
