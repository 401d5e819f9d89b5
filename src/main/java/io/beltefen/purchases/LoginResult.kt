package io.beltefen.purchases

/**
 * The result of a user login operation.
 */
data class LoginResult(
    /**
     * The new app user ID established after login.
     */
    val appUserId: String,

    /**
     * True when the previous user was merged into the logged-in one.
     */
    val wasMerged: Boolean
)
