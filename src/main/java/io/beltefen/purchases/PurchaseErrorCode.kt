/*
 * The categories a PurchasesError carries to classify why a purchase or store call failed.
 */
package io.beltefen.purchases

public enum class PurchaseErrorCode {
    USER_CANCELLED,
    PRODUCT_NOT_FOUND,
    ALREADY_OWNED,
    PAYMENT_PENDING,
    NETWORK_ERROR,
    STORE_ERROR,
    VALIDATION_ERROR,
    NOT_CONFIGURED,
    UNKNOWN,
}
