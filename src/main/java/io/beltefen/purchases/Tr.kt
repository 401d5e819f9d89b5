/*
 * The paywall text resolver that the tr binding closes over.
 */
package io.beltefen.purchases

/** Resolves the `{{placeholders}}` in [key] from [variables]. */
internal fun tr(variables: Map<String, Any?>, key: String): String = PaywallSupport.interpolate(key, variables)
