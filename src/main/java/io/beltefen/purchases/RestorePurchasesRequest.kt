/*
 * Sends the restore request through api and checks only that the status is 2xx, throwing a
 * VALIDATION_ERROR PurchasesError with the status code otherwise.
 */
package io.beltefen.purchases

/**
 * Executes the request to restore purchases.
 * The response body is not parsed on success.
 */
internal class RestorePurchasesRequest(
    private val api: Api,
    private val path: String,
    private val method: String,
    private val requestBody: String?,
) {
    suspend operator fun invoke() {
        val request = api.buildRequest(path, method, requestBody)
        val response = api.execute(request)
        // The body text is needed only for parseError on failure, but it is read on success too
        // and then discarded.
        val bodyString = response.body?.string() ?: ""

        if (!response.isSuccessful) {
            val message = api.parseError(bodyString) ?: "HTTP ${response.code}"
            throw PurchasesError(message, PurchaseErrorCode.VALIDATION_ERROR, statusCode = response.code)
        }

        // Unit result: success, no body to parse
        return
    }
}
