/*
 * Sends the validation request through api and completes with no value on any 2xx status, while
 * other statuses throw a VALIDATION_ERROR PurchasesError.
 */
package io.beltefen.purchases

/**
 * Executes the purchase-validation request.
 * The response body is not parsed on success.
 */
internal class ValidatePurchaseRequest(
    private val api: Api,
    private val path: String,
    private val method: String,
    private val requestBody: String?,
) {
    suspend operator fun invoke() {
        val request = api.buildRequest(path, method, requestBody)
        val response = api.execute(request)
        val bodyString = response.body?.string() ?: ""

        if (!response.isSuccessful) {
            val message = api.parseError(bodyString) ?: "HTTP ${response.code}"
            // A 400 whose body makes parseError return null fails with the message "HTTP 400" and
            // statusCode 400.
            throw PurchasesError(message, PurchaseErrorCode.VALIDATION_ERROR, statusCode = response.code)
        }

        // Unit result: success, no body to parse
        return
    }
}
