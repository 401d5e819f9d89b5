/*
 * Sends one request through api and decodes the reply as RawEntitlementsResponse, turning every
 * failure into a VALIDATION_ERROR PurchasesError that carries the status code.
 */
package io.beltefen.purchases

/**
 * Performs a request to [path] and deserializes the response as [RawEntitlementsResponse].
 */
internal class FetchEntitlementsRequest(
    private val api: Api,
    private val path: String,
    private val method: String,
    private val requestBody: String?,
) {
    suspend operator fun invoke(): RawEntitlementsResponse {
        val request = api.buildRequest(path, method, requestBody)
        val response = api.execute(request)

        // The body is read before the status check so error bodies can reach parseError, and a
        // missing body counts as empty text.
        val bodyString = response.body?.string() ?: ""

        if (!response.isSuccessful) {
            // For example, a 503 whose body makes parseError return null gives the message "HTTP
            // 503".
            val message = api.parseError(bodyString) ?: "HTTP ${response.code}"
            throw PurchasesError(message, PurchaseErrorCode.VALIDATION_ERROR, statusCode = response.code)
        }

        if (bodyString.isBlank()) {
            throw PurchasesError(
                "Empty response body from $path",
                PurchaseErrorCode.VALIDATION_ERROR,
                statusCode = response.code,
            )
        }

        // Any decoding exception is wrapped, keeping the path and the parser's message.
        try {
            return api.json.decodeFromString(RawEntitlementsResponse.serializer(), bodyString)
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
