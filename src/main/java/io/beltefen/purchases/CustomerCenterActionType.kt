/*
 * Compile-time string constants naming action types; being const, each value is inlined where it
 * is used.
 */
package io.beltefen.purchases

object CustomerCenterActionType {
    const val MANAGE_IN_STORE = "manage_in_store"
    const val CANCEL = "cancel"
    const val CANCEL_AT_PERIOD_END = "cancel_at_period_end"
    const val REACTIVATE = "reactivate"
    const val CHANGE_PLAN = "change_plan"
    const val REQUEST_REFUND = "request_refund"
}
