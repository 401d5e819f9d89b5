package io.beltefen.purchases

/** Binds the paywall's `tr` resolver to the given variables. */
internal fun paywallTrBinding(variables: Map<String, Any?>): (String) -> String = { key ->
    tr(variables, key)
}
