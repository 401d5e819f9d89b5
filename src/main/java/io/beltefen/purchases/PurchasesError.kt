/*
 * Exception for purchase failures that carries a PurchaseErrorCode, UNKNOWN by default, and a
 * numeric store status code, 0 when none is given.
 */
package io.beltefen.purchases

public class PurchasesError(
    message: String,
    public val code: PurchaseErrorCode = PurchaseErrorCode.UNKNOWN,
    public val statusCode: Int = 0,
    cause: Throwable? = null,
) : Exception(message, cause) {

    /** True when the user cancelled the purchase flow. */
    public val userCancelled: Boolean get() = code == PurchaseErrorCode.USER_CANCELLED
}
