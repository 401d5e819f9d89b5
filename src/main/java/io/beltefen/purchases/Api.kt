/*
 * Wraps a REST subscriptions backend behind suspend functions that return typed SDK models. Every
 * call goes from a public method through `request` (or `requestWithRetry`, which loops over
 * `request`) to `buildRequest` and `execute`, and then JSON decoding with the shared `json`
 * instance. Non-2xx responses and undecodable bodies all become `PurchasesError`, with the HTTP
 * status kept so that callers and the retry loop can branch on it. Only entitlement, confirm and
 * restore calls are retried; `recordExposure` and `ccSurvey` swallow every failure.
 */
package io.beltefen.purchases

import java.net.URLEncoder
import kotlin.coroutines.suspendCoroutine
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

internal class Api(
    private val apiKey: String,
    baseUrl: String = DEFAULT_BASE_URL,
    private val client: OkHttpClient = OkHttpClient(),
    // Injectable backoff delay.
    private val sleep: suspend (Long) -> Unit = { kotlinx.coroutines.delay(it) },
) {
    private val baseUrl: String = baseUrl.trimEnd('/')
    // Shared by decoding and encoding. Unknown response keys are ignored, and `coerceInputValues`
    // replaces a null or unknown enum value with the property default. With `explicitNulls =
    // false`, null request fields are left out of the JSON entirely, so restore never sends a
    // `transactionId` key.
    internal val json: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
        coerceInputValues = true
    }

    companion object {
        /** Default base URL of the REST API. */
        const val DEFAULT_BASE_URL: String = "https://api.subscriptions-backend.example"
        /**
         * Sent as the `store` field of confirm and restore requests; in `STORE_MAP` the same
         * number maps to "google".
         */
        const val PROVIDER_GOOGLE: Int = 3
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

        // SDK enum number -> REST wire string.
        private val STATUS_MAP = mapOf(1 to "active", 2 to "expired", 3 to "cancelled", 4 to "pending")
        /**
         * Numbers missing from this map are reported as the store "unknown" in
         * `fetchEntitlements`.
         */
        private val STORE_MAP = mapOf(
            1 to "stripe", 2 to "apple", 3 to "google", 4 to "paddle",
            5 to "gift", 6 to "referral", 7 to "admin", 8 to "promo",
        )
    }

    /** Enqueues the call and suspends until OkHttp reports the outcome. */
    internal suspend fun execute(request: Request): Response =
        suspendCoroutine { cont ->
            // The coroutine resumes on OkHttp's callback thread, with a transport failure as a
            // NETWORK_ERROR. The caller receives the open `Response` and must read or close its body.
            client.newCall(request).enqueue(ExecuteCallback(cont))
        }

    // Always sets the bearer key and a JSON content type. `path` must start with "/" because it is
    // appended directly to the trimmed base URL.
    internal fun buildRequest(path: String, method: String, body: String?): Request {
        val builder = Request.Builder()
            .url(baseUrl + path)
            .header("Authorization", "Bearer $apiKey")
            .header("Content-Type", "application/json")
        // For GET, `body` is ignored.
        if (method == "GET") {
            builder.get()
        } else {
            // A non-GET call with a null body still sends a zero-length JSON body, because
            // `Request.Builder.method` requires a body for POST.
            val payload = body ?: ""
            builder.method(method, payload.toRequestBody(JSON_MEDIA_TYPE))
        }
        return builder.build()
    }

    // Runs on the IO dispatcher because the body is read synchronously. Every non-2xx status is
    // tagged `VALIDATION_ERROR`, and the retry logic distinguishes cases only by `statusCode`.
    private suspend inline fun <reified T> request(
        path: String,
        method: String = "GET",
        body: String? = null,
    ): T = withContext(Dispatchers.IO) {
        val response = execute(buildRequest(path, method, body))
        // `string()` reads the whole body, so each response is consumed exactly once here. A
        // missing body is treated as empty text.
        val text = response.body?.string() ?: ""
        if (!response.isSuccessful) {
            // For example, a 503 with an HTML body fails `parseError` and yields the message "HTTP
            // 503".
            val message = parseError(text) ?: "HTTP ${response.code}"
            throw PurchasesError(message, PurchaseErrorCode.VALIDATION_ERROR, response.code)
        }
        // Unit calls return before the blank check, so endpoints that reply with an empty body
        // still succeed.
        if (T::class == Unit::class) {
            @Suppress("UNCHECKED_CAST")
            return@withContext Unit as T
        }
        // A body that's empty/whitespace — or simply not valid JSON — is surfaced
        // as a clean, typed error rather than letting a raw kotlinx.serialization
        // exception (e.g. "Unexpected JSON token at offset 0") leak out of a
        // public SDK method.
        if (text.isBlank()) {
            throw PurchasesError(
                "Empty response body from $path",
                PurchaseErrorCode.VALIDATION_ERROR,
                response.code,
            )
        }
        try {
            json.decodeFromString(serializer<T>(), text)
        } catch (e: Exception) {
            throw PurchasesError(
                "Malformed response from $path: ${e.message}",
                PurchaseErrorCode.VALIDATION_ERROR,
                response.code,
                e,
            )
        }
    }

    // Reads the nested `error` object and prefers its `error` text over `message`. If the text is
    // not a decodable envelope, it returns null rather than throwing.
    internal fun parseError(text: String): String? = try {
        val env = json.decodeFromString<ErrorEnvelope>(text)
        env.error?.error ?: env.error?.message
    } catch (_: Exception) { null }

    /** A transient failure is retryable: a network error (timeout/offline) or an
     *  HTTP 429 / 5xx response. HTTP 4xx (other than 429) are permanent and never
     *  retried. */
    private fun isTransient(err: PurchasesError): Boolean =
        err.code == PurchaseErrorCode.NETWORK_ERROR ||
            err.statusCode == 429 ||
            err.statusCode >= 500

    /** [request] with bounded exponential backoff and jitter, retrying ONLY
     *  on transient errors. After the final attempt the last error is thrown
     *  unchanged (never swallowed). */
    private suspend inline fun <reified T> requestWithRetry(
        path: String,
        method: String = "GET",
        body: String? = null,
        attempts: Int = 4,
        baseDelayMs: Long = 500L,
        maxDelayMs: Long = 8000L,
    ): T {
        // Only `PurchasesError` is caught, so any other exception from `request` propagates on the
        // first attempt without a retry.
        var lastError: PurchasesError? = null
        for (attempt in 0 until attempts) {
            try {
                return request(path, method, body)
            } catch (err: PurchasesError) {
                lastError = err
                val retryable = isTransient(err)
                // A non-transient error, or any error on the last attempt, is rethrown
                // immediately, so there is no sleep after the final try.
                if (!retryable || attempt == attempts - 1) throw err
                // With the defaults, attempt 0 waits 500 ms times a factor in [0.5, 1.5), so
                // 250–749 ms. Attempt 1 waits 500–1499 ms and attempt 2 waits 1000–2999 ms.
                // Attempt 3 is final and throws. The 8000 ms cap only matters when `attempts` is
                // raised.
                val exponential = baseDelayMs * (1L shl attempt)
                val jittered = (exponential * (0.5 + Random.nextDouble())).toLong()
                sleep(minOf(jittered, maxDelayMs))
            }
        }
        // Reached only when no attempt was made; never silently succeed/return null.
        throw lastError ?: PurchasesError("Request failed", PurchaseErrorCode.UNKNOWN)
    }

    // Percent-encodes like form encoding but with a space as %20, which a path also reads as a
    // space: "a b/c" becomes "a%20b%2Fc". Every user-supplied path segment and query value passes
    // through here.
    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    /**
     * GETs `/subscription/entitlements/{appUserID}` and maps the raw response to a
     * [CustomerInfo]. Retried with bounded exponential backoff on transient
     * network/5xx/429 errors.
     */
    suspend fun fetchEntitlements(appUserId: String): CustomerInfo {
        val raw: RawEntitlementsResponse = requestWithRetry(
            "/subscription/entitlements/${enc(appUserId)}",
        )
        // Every listed entitlement id is marked active and shares the subscription's expiry.
        // Duplicate ids collapse into one key, and a null subscription gives a null expiry.
        val entitlements = raw.entitlements
            .associateWith { id -> EntitlementInfo(identifier = id, isActive = true, expiresAt = raw.subscription?.expiresAt) }
        val sub = raw.subscription
        // `subscriptionInfo` stays null when the response has no subscription. An unmapped status
        // number falls back to "active"; for example, 2 becomes "expired" but 9 becomes "active".
        val info = sub?.let {
            SubscriptionInfo(
                status = STATUS_MAP[it.status] ?: "active",
                store = STORE_MAP[it.store] ?: "unknown",
                productId = it.productId,
                expiresAt = it.expiresAt,
                startsAt = it.startsAt,
                cancelledAt = it.cancelledAt,
                willRenew = it.willRenew,
                isGracePeriod = it.isGracePeriod,
            )
        }
        return CustomerInfo(appUserId = appUserId, isPremium = raw.isPremium, entitlements = entitlements, activeSubscription = info)
    }

    /**
     * POSTs `/subscription/confirm` to link a Google Play purchase to the
     * subscriber, then re-fetches entitlements. Retried on transient errors.
     */
    suspend fun validatePurchase(
        appUserId: String,
        purchaseToken: String,
        productId: String? = null,
        transactionId: String? = null,
        providerData: Map<String, String> = emptyMap(),
    ): CustomerInfo {
        val req = ConfirmRequest(
            appUserId = appUserId,
            store = PROVIDER_GOOGLE,
            transactionId = transactionId,
            productId = productId,
            purchaseToken = purchaseToken,
            providerData = providerData,
        )
        // If confirmation fails after its retries, the error propagates and entitlements are not
        // re-fetched.
        requestWithRetry<Unit>(
            path = "/subscription/confirm",
            method = "POST",
            body = json.encodeToString(ConfirmRequest.serializer(), req),
        )
        // This is a second, separately retried request, so a success here reflects the state after
        // confirmation.
        return fetchEntitlements(appUserId)
    }

    /**
     * POSTs `/subscription/restore` to re-link an existing Google Play purchase,
     * then re-fetches entitlements. Retried on transient errors.
     */
    suspend fun restorePurchases(
        appUserId: String,
        purchaseToken: String,
        productId: String? = null,
        providerData: Map<String, String> = emptyMap(),
    ): CustomerInfo {
        // Same payload shape as confirm but with no transaction id; the null field is omitted from
        // the JSON.
        val req = ConfirmRequest(
            appUserId = appUserId,
            store = PROVIDER_GOOGLE,
            purchaseToken = purchaseToken,
            productId = productId,
            providerData = providerData,
        )
        requestWithRetry<Unit>(
            path = "/subscription/restore",
            method = "POST",
            body = json.encodeToString(ConfirmRequest.serializer(), req),
        )
        return fetchEntitlements(appUserId)
    }

    suspend fun login(anonymousAppUserId: String, identifiedAppUserId: String): LoginResult {
        val body = json.encodeToString(
            LoginRequest.serializer(),
            LoginRequest(anonymousAppUserId = anonymousAppUserId, identifiedAppUserId = identifiedAppUserId),
        )
        // Not retried: one failure surfaces directly as a `PurchasesError`.
        val res = request<LoginResponse>("/v1/customers/login", "POST", body)
        return LoginResult(appUserId = res.appUserId, wasMerged = res.wasMerged)
    }

    // Returns the backend-issued anonymous id that replaces `appUserId`.
    suspend fun logout(appUserId: String): String {
        val body = json.encodeToString(LogoutRequest.serializer(), LogoutRequest(appUserId = appUserId))
        val res = request<LogoutResponse>("/v1/customers/logout", "POST", body)
        return res.newAnonymousAppUserId
    }

    // Copies the caller's request into the wire body together with the user id; the response
    // decodes straight into `CheckoutSession`.
    suspend fun createCheckoutSession(appUserId: String, req: CheckoutSessionRequest): CheckoutSession {
        val body = json.encodeToString(
            CheckoutSessionBody.serializer(),
            CheckoutSessionBody(
                appUserId = appUserId,
                priceId = req.priceId,
                successUrl = req.successUrl,
                cancelUrl = req.cancelUrl,
                metadata = req.metadata,
            ),
        )
        return request<CheckoutSession>("/v1/checkout/session", "POST", body)
    }

    /**
     * GETs `/v1/paywalls/by-identifier/{identifier}` to fetch a remotely-defined
     * paywall configuration. Returns null only when no paywall exists (HTTP
     * 404); any other error is surfaced.
     */
    suspend fun getPaywall(
        identifier: String,
        appUserId: String? = null,
        country: String? = null,
        platform: String? = null,
    ): PaywallResponse? {
        // Null and empty values are both treated as absent. With country "US" and nothing else,
        // the query is "?country=US", and with no values it is "".
        val params = buildList {
            if (!appUserId.isNullOrEmpty()) add("appUserId=${enc(appUserId)}")
            if (!country.isNullOrEmpty()) add("country=${enc(country)}")
            if (!platform.isNullOrEmpty()) add("platform=${enc(platform)}")
        }
        val query = if (params.isEmpty()) "" else "?" + params.joinToString("&")
        return try {
            request<PaywallResponse>("/v1/paywalls/by-identifier/${enc(identifier)}$query")
        } catch (err: PurchasesError) {
            // A 404 becomes null; a malformed 200 body still throws, because it is tagged with
            // status 200.
            if (err.statusCode == 404) null else throw err
        }
    }

    /**
     * POSTs an experiment exposure event.
     * Best-effort: any failure here is swallowed rather than surfaced to the caller.
     */
    suspend fun recordExposure(
        identifier: String,
        appUserId: String,
        outcome: String,
        experimentId: String? = null,
        variant: String? = null,
    ) {
        try {
            val body = json.encodeToString(
                ExposureBody.serializer(),
                ExposureBody(
                    appUserId = appUserId,
                    outcome = outcome,
                    experimentId = experimentId,
                    variant = variant,
                ),
            )
            // Decodes no response, because the type is Unit.
            request<Unit>("/v1/paywalls/by-identifier/${enc(identifier)}/exposures", "POST", body)
        } catch (_: Exception) {
            // Best-effort — swallowed on purpose; exposure reporting must not
            // break the paywall flow.
        }
    }

    // Sends the map unchanged as `attributes`; an empty map still makes a POST.
    suspend fun setAttributes(appUserId: String, attributes: Map<String, String>) {
        val body = json.encodeToString(AttributesBody.serializer(), AttributesBody(attributes = attributes))
        request<Unit>("/v1/subscribers/${enc(appUserId)}/attributes", "POST", body)
    }

    suspend fun setEmail(appUserId: String, email: String) {
        // The Kotlin escape produces the literal attribute key "$email", not a string template.
        setAttributes(appUserId, mapOf("\$email" to email))
    }

    // The platform defaults to "android", and the stored device comes back decoded from the
    // response.
    suspend fun registerPushToken(appUserId: String, pushToken: String, platform: String = "android"): Device {
        val body = json.encodeToString(RegisterDeviceBody.serializer(), RegisterDeviceBody(pushToken = pushToken, platform = platform))
        return request<Device>("/v1/subscribers/${enc(appUserId)}/devices", "POST", body)
    }

    // The placement name is encoded into the path; only the user id goes in the body.
    suspend fun evaluatePlacement(placement: String, appUserId: String): CampaignDecision {
        val body = json.encodeToString(AppUserBody.serializer(), AppUserBody(appUserId = appUserId))
        return request<CampaignDecision>("/v1/placements/${enc(placement)}/evaluate", "POST", body)
    }

    // A plain GET, not retried.
    suspend fun getCustomerCenter(appUserId: String): CustomerCenterData =
        request<CustomerCenterData>("/v1/customer-center/${enc(appUserId)}")

    // `mode` is passed through uninterpreted; the backend decides what it means.
    suspend fun ccCancel(appUserId: String, subscriptionId: String, mode: String) {
        val body = json.encodeToString(CancelBody.serializer(), CancelBody(mode = mode))
        request<Unit>(ccSubPath(appUserId, subscriptionId, "cancel"), "POST", body)
    }

    suspend fun ccReactivate(appUserId: String, subscriptionId: String) {
        // Sends the literal "{}" so the POST carries a valid JSON object even though there are no
        // fields.
        request<Unit>(ccSubPath(appUserId, subscriptionId, "reactivate"), "POST", "{}")
    }

    suspend fun ccChangePlan(appUserId: String, subscriptionId: String, newProductId: String) {
        val body = json.encodeToString(ChangePlanBody.serializer(), ChangePlanBody(newProductId = newProductId))
        request<Unit>(ccSubPath(appUserId, subscriptionId, "change-plan"), "POST", body)
    }

    // Like reactivate, it has an empty-object body and returns nothing; any non-2xx status throws.
    suspend fun ccRefund(appUserId: String, subscriptionId: String) {
        request<Unit>(ccSubPath(appUserId, subscriptionId, "refund"), "POST", "{}")
    }

    /** Accepts a retention offer and returns the backend's reported outcome. */
    suspend fun ccAcceptOffer(appUserId: String, subscriptionId: String, offerId: String): CustomerCenterAcceptOfferResult {
        // Unlike the other customer-center actions, this one decodes a result, so an empty 2xx
        // body throws "Empty response body".
        val body = json.encodeToString(AcceptOfferBody.serializer(), AcceptOfferBody(offerId = offerId))
        return request<CustomerCenterAcceptOfferResult>(
            ccSubPath(appUserId, subscriptionId, "accept-offer"),
            "POST",
            body,
        )
    }

    // Encoding and sending both sit inside the try, so any failure, including an encoding error,
    // is swallowed.
    suspend fun ccSurvey(appUserId: String, reason: String, comment: String? = null, subscriptionId: String? = null) {
        try {
            val body = json.encodeToString(SurveyBody.serializer(), SurveyBody(reason = reason, comment = comment, subscriptionId = subscriptionId))
            request<Unit>("/v1/customer-center/${enc(appUserId)}/survey", "POST", body)
        } catch (_: Exception) {
            // Best-effort — swallowed on purpose; the churn survey must not
            // break the cancel/offer flow.
        }
    }

    // Both ids are encoded, but `action` is inserted as given, so callers pass only fixed action
    // names.
    private fun ccSubPath(appUserId: String, subscriptionId: String, action: String): String =
        "/v1/customer-center/${enc(appUserId)}/subscriptions/${enc(subscriptionId)}/$action"

    // Only the `balances` list is returned; other fields of the response are dropped.
    suspend fun getVirtualCurrencies(appUserId: String): List<VirtualCurrencyBalance> {
        val res = request<VirtualCurrenciesResponse>("/v1/subscribers/${enc(appUserId)}/virtual-currencies")
        return res.balances
    }

    /**
     * GETs `/v1/subscribers/{appUserID}/offerings` to fetch the structured
     * offerings for a subscriber (products × packages matrix). Not retried.
     */
    suspend fun getOfferings(appUserId: String, country: String? = null, platform: String? = null): Offerings {
        // Built the same way as the paywall query but without `appUserId`, which travels in the
        // path instead.
        val params = buildList {
            if (!country.isNullOrEmpty()) add("country=${enc(country)}")
            if (!platform.isNullOrEmpty()) add("platform=${enc(platform)}")
        }
        val query = if (params.isEmpty()) "" else "?" + params.joinToString("&")
        return request<Offerings>("/v1/subscribers/${enc(appUserId)}/offerings$query")
    }

    // The currency code is encoded into the path; `amount` is sent as a JSON number, and a null
    // `reason` is omitted.
    suspend fun spendVirtualCurrency(appUserId: String, code: String, amount: Double, reason: String? = null): SpendVirtualCurrencyResult {
        val body = json.encodeToString(SpendBody.serializer(), SpendBody(amount = amount, reason = reason))
        return request<SpendVirtualCurrencyResult>("/v1/subscribers/${enc(appUserId)}/virtual-currencies/${enc(code)}/spend", "POST", body)
    }
}
