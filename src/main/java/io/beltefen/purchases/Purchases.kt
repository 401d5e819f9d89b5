/*
 * Ties one persisted app user id to backend calls, a paywall cache with background prefetch, and
 * Play Billing purchase and restore flows behind a process-wide instance. configure resolves the
 * id from an explicit argument, from preferences or from a newly generated anonymous id, publishes
 * the instance as shared, then starts paywall tracking and prefetch. Most suspend methods forward
 * to Api with the current appUserId, while login and logout replace that id and flush cached
 * paywalls. Each store operation opens its own BillingClient and ends it afterwards. During a
 * purchase, the client's update listener hands its result to launchAndAwaitPurchase through
 * currentPurchaseSink, and purchaseMutex allows only one purchase at a time.
 */
package io.beltefen.purchases

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Main entry point for the SDK.
 *
 * ```
 * Purchases.configure(context, apiKey = "<api-key>", appUserId = null)
 * val info = Purchases.shared.customerInfo()
 * ```
 *
 * Store operations open a [BillingClient] connection and close it again when
 * the operation finishes.
 */
class Purchases private constructor(
    private val appContext: Context,
    private val api: Api,
    private val prefs: SharedPreferences,
    initialAppUserId: String,
    apiKey: String,
    private val speedConfig: PaywallSpeedConfig,
) {

    /**
     * Every API call and the speed fetch lambdas read this id; Volatile makes a change by login or
     * logout on one thread visible to prefetch work running on IO threads. Only persistAppUserId
     * assigns it.
     */
    @Volatile
    var appUserId: String = initialAppUserId
        private set

    /** Hashed project identity for paywall-cache keys. */
    private val projectKey: String = hashProjectKey(apiKey)

    /**
     * With a SupervisorJob, one failing prefetch child cancels neither the scope nor its sibling
     * prefetches.
     */
    private val speedScope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Entries live in a subfolder of the app cache directory, which the system may clear on its
     * own.
     */
    private val paywallCacheStore: PaywallCacheStore =
        FilePaywallCacheStore(File(appContext.cacheDir, PAYWALL_CACHE_DIR))
    /**
     * Cache errors are forwarded to the configured onError together with the affected key.
     */
    private val paywallCacheLayer: PaywallCache = PaywallCache(
        cacheStore = paywallCacheStore,
        ttlMillis = speedConfig.cacheTtlMillis,
        onError = { key, cause -> speedConfig.onError(key, cause) },
    )
    /**
     * The fetch lambdas read appUserId when they run, not when this is built, so prefetches after
     * login fetch for the new id; when prewarmAssets is off, a no-op prewarmer is used.
     */
    private val speed: PaywallSpeed = PaywallSpeed(
        cache = paywallCacheLayer,
        projectKey = projectKey,
        fetchPaywall = { id -> api.getPaywall(id, appUserId, speedConfig.country, speedConfig.platform) },
        fetchOfferings = { api.getOfferings(appUserId, speedConfig.country, speedConfig.platform) },
        prewarmAssets = if (speedConfig.prewarmAssets) CoilAssetPrewarmer(appContext) else PaywallSpeed.AssetPrewarmer { },
        scope = speedScope,
        enabled = speedConfig.enabled,
        onError = speedConfig.onError,
    )

    /**
     * Held for the whole purchase, so a second purchase call suspends until the first one has
     * validated and closed its client.
     */
    private val purchaseMutex = Mutex()
    /**
     * Non-null only while launchAndAwaitPurchase waits; handlePurchaseUpdate completes it, and
     * updates that arrive while it is null are dropped.
     */
    private var currentPurchaseSink: CompletableDeferred<Purchase>? = null
    private var lifecycleObserver: DefaultLifecycleObserver? = null

    /**
     * True for ids built by resolveAnonymousId; any other id, such as one returned by login,
     * counts as identified unless it carries the same prefix.
     */
    val isAnonymous: Boolean get() = appUserId.startsWith(ANON_PREFIX)

    private fun persistAppUserId(id: String) {
        // Compared before assignment, so persisting the id already in use, for example a login
        // that returns the same id, keeps cached paywalls.
        val changed = id != appUserId
        appUserId = id
        // apply writes asynchronously; the in-memory field above is already updated, so later
        // calls use the new id right away.
        prefs.edit().putString(KEY_APP_USER_ID, id).apply()
        if (changed) {
            // Identity changed: drop all cached paywalls.
            paywallCacheLayer.invalidateAll()
        }
    }

    /**
     * Runs only after configure has published the instance; with speed disabled, nothing is
     * tracked, prefetched or observed.
     */
    private fun onConfigured() {
        if (!speedConfig.enabled) return
        speed.track(speedConfig.prefetchIdentifiers)
        if (speedConfig.prefetchOnConfigure) speed.prefetch()
        if (speedConfig.prefetchOnForeground) registerForegroundPrefetch()
    }

    private fun registerForegroundPrefetch() {
        val observer = object : DefaultLifecycleObserver {
            // Fires when the app process comes to the foreground, so each return to the app
            // triggers a prefetch.
            override fun onStart(owner: LifecycleOwner) {
                speed.prefetch()
            }
        }
        lifecycleObserver = observer
        // Lifecycle observers must be added on the main thread; posting lets configure run on any
        // thread. An observer added while the process is already started is brought up to date, so
        // onStart also fires once soon after registration.
        Handler(Looper.getMainLooper()).post {
            ProcessLifecycleOwner.get().lifecycle.addObserver(observer)
        }
    }

    private fun hashProjectKey(apiKey: String): String {
        // Only this hash reaches cache keys, so the raw API key never appears in them.
        val digest = MessageDigest.getInstance("SHA-256").digest(apiKey.toByteArray(Charsets.UTF_8))
        // First 8 bytes -> 16 hex chars.
        return digest.take(8).joinToString("") { "%02x".format(it) }
    }

    /**
     * Fetches the current customer's entitlements.
     */
    suspend fun customerInfo(): CustomerInfo = api.fetchEntitlements(appUserId)

    /**
     * Makes a fresh network fetch on every call; nothing here caches CustomerInfo.
     */
    suspend fun isPremium(): Boolean = customerInfo().isPremium

    /**
     * A missing identifier and an inactive entitlement both give false.
     */
    suspend fun checkEntitlement(identifier: String): Boolean =
        customerInfo().entitlements[identifier]?.isActive == true

    /**
     * Persists the identified id locally so subsequent calls in the same
     * session (and future sessions) use it.
     */
    suspend fun login(identifiedAppUserId: String): CustomerInfo {
        // Sends the current id, which may be anonymous, along with the new one; the id the backend
        // returns is the one stored, and it may differ from the argument.
        val result = api.login(appUserId, identifiedAppUserId)
        persistAppUserId(result.appUserId)
        // Runs after persisting, so entitlements are fetched for the new id.
        return customerInfo()
    }

    suspend fun logout(): CustomerInfo {
        // The backend issues the new anonymous id, which replaces the current one and flushes the
        // paywall cache.
        val newAnon = api.logout(appUserId)
        persistAppUserId(newAnon)
        return customerInfo()
    }

    suspend fun createCheckoutSession(
        priceId: String,
        successUrl: String,
        cancelUrl: String,
        metadata: Map<String, String>? = null,
    ): CheckoutSession = api.createCheckoutSession(
        appUserId,
        CheckoutSessionRequest(priceId, successUrl, cancelUrl, metadata),
    )

    suspend fun setAttributes(attributes: Map<String, String>) =
        api.setAttributes(appUserId, attributes)

    suspend fun setEmail(email: String) = api.setEmail(appUserId, email)

    suspend fun setDisplayName(displayName: String) {
        // The backslash keeps the dollar sign literal, so the key is the text $displayName rather
        // than a string template.
        setAttributes(mapOf("\$displayName" to displayName))
    }

    suspend fun setPhoneNumber(phoneNumber: String) {
        // The escaped dollar sign again makes a literal key, not a template.
        setAttributes(mapOf("\$phoneNumber" to phoneNumber))
    }

    suspend fun registerPushToken(token: String, platform: String = "android"): Device =
        api.registerPushToken(appUserId, token, platform)

    suspend fun getVirtualCurrencies(): List<VirtualCurrencyBalance> =
        api.getVirtualCurrencies(appUserId)

    /** Fetches the offerings config for the current user. */
    suspend fun getOfferings(country: String? = null, platform: String? = null): Offerings =
        api.getOfferings(appUserId, country, platform)

    suspend fun spendVirtualCurrency(
        code: String,
        amount: Double,
        reason: String? = null,
    ): SpendVirtualCurrencyResult = api.spendVirtualCurrency(appUserId, code, amount, reason)

    /** Evaluate a placement for the current user. */
    suspend fun evaluatePlacement(placement: String): CampaignDecision =
        api.evaluatePlacement(placement, appUserId)

    /** Convenience alias. */
    suspend fun register(placement: String): CampaignDecision = evaluatePlacement(placement)

    suspend fun getPaywall(
        identifier: String,
        context: PaywallFetchContext? = null,
    ): PaywallResponse? {
        // A per-call context bypasses the paywall cache and goes straight to the API.
        return if (context != null) {
            // Country comes only from the context, while a null context platform falls back to the
            // configured one; the response is not stored in the cache.
            api.getPaywall(
                identifier,
                appUserId,
                context.country,
                context.platform ?: speedConfig.platform,
            )
        } else {
            // Cache-backed path; speed fetches with the configured country and platform.
            speed.getPaywall(identifier)
        }
    }

    /**
     * Returns the cached paywall for an identifier, or null.
     */
    fun getCachedPaywall(identifier: String): PaywallResponse? = speed.cached(identifier)

    /** Same as [getCachedPaywall] but may return a stale entry. */
    fun getCachedPaywallStale(identifier: String): PaywallResponse? = speed.cachedStale(identifier)

    /** Loads a paywall from the paywall cache on the IO dispatcher; null while speed is disabled. */
    suspend fun loadCachedPaywall(identifier: String): PaywallResponse? = if (!speed.enabled) null else
        withContext(Dispatchers.IO) { paywallCacheLayer.load(projectKey, identifier)?.response }

    /**
     * Fire-and-forget background prefetch of [identifiers].
     */
    @JvmOverloads
    fun prefetchPaywalls(identifiers: Collection<String> = emptyList()) = speed.prefetch(identifiers)

    fun trackPaywalls(identifiers: Collection<String>) = speed.track(identifiers)

    /**
     * Only this project's entry for the identifier is removed.
     */
    fun invalidatePaywallCache(identifier: String) = paywallCacheLayer.invalidate(projectKey, identifier)

    /**
     * Clears every cached paywall, the same step persistAppUserId takes on an identity change.
     */
    fun invalidateAllPaywallCache() = paywallCacheLayer.invalidateAll()

    fun setPaywallSpeedEnabled(enabled: Boolean) { speed.enabled = enabled }

    suspend fun recordExposure(
        identifier: String,
        outcome: String,
        experimentId: String? = null,
        variant: String? = null,
    ) = api.recordExposure(identifier, appUserId, outcome, experimentId, variant)

    // ── Customer Center ────────────────────────────────────────────────────

    suspend fun getCustomerCenter(forAppUserId: String? = null): CustomerCenterData =
        api.getCustomerCenter(forAppUserId ?: appUserId)

    /**
     * Each Customer Center call acts on forAppUserId when given and on the current user when it is
     * null.
     */
    suspend fun ccCancel(subscriptionId: String, mode: String, forAppUserId: String? = null) =
        api.ccCancel(forAppUserId ?: appUserId, subscriptionId, mode)

    suspend fun ccReactivate(subscriptionId: String, forAppUserId: String? = null) =
        api.ccReactivate(forAppUserId ?: appUserId, subscriptionId)

    suspend fun ccChangePlan(subscriptionId: String, newProductId: String, forAppUserId: String? = null) =
        api.ccChangePlan(forAppUserId ?: appUserId, subscriptionId, newProductId)

    suspend fun ccRefund(subscriptionId: String, forAppUserId: String? = null) =
        api.ccRefund(forAppUserId ?: appUserId, subscriptionId)

    suspend fun ccAcceptOffer(
        subscriptionId: String,
        offerId: String,
        forAppUserId: String? = null,
    ): CustomerCenterAcceptOfferResult = api.ccAcceptOffer(
        forAppUserId ?: appUserId, subscriptionId, offerId,
    )

    suspend fun ccSurvey(
        reason: String,
        comment: String? = null,
        subscriptionId: String? = null,
        forAppUserId: String? = null,
    ) = api.ccSurvey(forAppUserId ?: appUserId, reason, comment, subscriptionId)

    /**
     * Opens the app's subscription-management page on the Play Store. When
     * [productId] is supplied, the link targets that product's management
     * screen. Without it, Play shows the global list.
     */
    fun manageSubscriptions(context: Context, productId: String? = null) {
        // The package name comes from the passed context, not from appContext.
        val packageName = context.packageName
        val url = if (productId != null) {
            "https://play.google.com/store/account/subscriptions?sku=${Uri.encode(productId)}&package=${Uri.encode(packageName)}"
        } else {
            "https://play.google.com/store/account/subscriptions"
        }
        // NEW_TASK lets this start from a non-activity context such as the application context.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Throws ActivityNotFoundException when no app can handle the link.
        context.startActivity(intent)
    }

    // ── Store operations ───────────────────────────────────────────────────

    /**
     * Queries Play for the current user's active subscriptions, re-validates
     * each token with the backend and acknowledges it if needed.
     *
     * Partial failures are tolerated: if at least one token is restored, the
     * last successful [CustomerInfo] is returned. If none was restored and an
     * error occurred, the last failure is rethrown.
     */
    suspend fun restore(): CustomerInfo {
        // Connects before the try block, so a setup failure throws before any client needs ending.
        val client = connectBillingClient()
        var failure: Throwable? = null
        return try {
            val purchases = queryActivePurchases(client)
            // The starting value is fresh entitlements, so with no active subscriptions restore
            // returns the current state; if this fetch throws, restore fails.
            var lastInfo = customerInfo()
            var successCount = 0
            // Restore and acknowledge are attempted separately for every token, so a failed
            // restore call does not skip acknowledgement.
            for (purchase in purchases) {
                try {
                    lastInfo = api.restorePurchases(
                        appUserId,
                        purchase.purchaseToken,
                        productId = purchase.products.firstOrNull(),
                    )
                    successCount++
                } catch (cause: Throwable) {
                    failure = cause
                }
                try {
                    acknowledgeIfNeeded(client, purchase)
                } catch (cause: Throwable) {
                    failure = cause
                }
            }
            // With three tokens where two fail and one succeeds, the successful CustomerInfo is
            // returned and both errors are dropped; if all three fail, the last error is thrown.
            if (successCount == 0 && failure != null) throw failure
            lastInfo
        } finally {
            // Runs on every exit path, including thrown errors and cancellation.
            client.endConnection()
        }
    }

    /**
     * Launches the Play billing flow for [productDetails] and [offerToken],
     * awaits the purchase, validates the token with the backend, and
     * acknowledges the purchase if Play hasn't already done so. Returns the
     * fresh [CustomerInfo].
     *
     * Requires an [Activity] because Play requires one to launch the billing
     * sheet. Pass a lambda that returns the current foreground activity.
     */
    suspend fun purchase(
        productDetails: ProductDetails,
        offerToken: String,
        activityProvider: () -> Activity,
    ): CustomerInfo {
        purchaseMutex.withLock {
            val client = connectBillingClient()
            try {
                // Suspends until the client's update listener completes the sink or the launch
                // itself fails.
                val purchase = launchAndAwaitPurchase(client, productDetails, offerToken, activityProvider)
                // Falls back to the requested product when the returned purchase lists no
                // products.
                val primaryProductId = purchase.products.firstOrNull() ?: productDetails.productId
                // Validation comes before acknowledgement; if it throws, the purchase is not
                // acknowledged here and the error propagates after the connection ends.
                val info = api.validatePurchase(
                    appUserId = appUserId,
                    purchaseToken = purchase.purchaseToken,
                    productId = primaryProductId,
                    transactionId = purchase.orderId,
                )
                // An acknowledgement failure is reported through onError, keyed by product id, and
                // does not fail a purchase the backend has already validated.
                try {
                    acknowledgeIfNeeded(client, purchase)
                } catch (cause: Throwable) {
                    speedConfig.onError(primaryProductId, cause)
                }
                // Returning from inside withLock and try still runs the finally block and releases
                // the mutex.
                return info
            } finally {
                client.endConnection()
            }
        }
    }

    // ── internals ──────────────────────────────────────────────────────────

    private suspend fun connectBillingClient(): BillingClient {
        // Turns the callback-based connection setup into a suspending result.
        val deferred = CompletableDeferred<BillingClient>()
        // Every purchase update from this client goes to handlePurchaseUpdate, which ignores it
        // unless a purchase is waiting.
        val listener = PurchasesUpdatedListener { result, purchases ->
            handlePurchaseUpdate(result, purchases)
        }
        val client = BillingClient.newBuilder(appContext)
            .setListener(listener)
            .enablePendingPurchases()
            .build()

        // Any code other than OK, or a disconnect before setup finishes, becomes a STORE_ERROR.
        client.startConnection(BillingSetupListener(deferred, client))
        return deferred.await()
    }

    private fun handlePurchaseUpdate(result: BillingResult, purchases: List<Purchase>?) {
        // With no waiting purchase, such as during restore, the update is dropped.
        val sink = currentPurchaseSink ?: return
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // Takes the first purchase in PURCHASED state; a null or empty list, or one
                // holding only pending purchases, ends in PAYMENT_PENDING.
                val purchase = purchases?.firstOrNull { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                if (purchase != null) {
                    sink.complete(purchase)
                } else {
                    sink.completeExceptionally(PurchasesError("Purchase pending", PurchaseErrorCode.PAYMENT_PENDING))
                }
            }
            // A cancellation and an already-owned item map to their own error codes; every other
            // response code becomes STORE_ERROR.
            BillingClient.BillingResponseCode.USER_CANCELED ->
                sink.completeExceptionally(PurchasesError("User cancelled", PurchaseErrorCode.USER_CANCELLED))
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ->
                sink.completeExceptionally(PurchasesError("Already owned", PurchaseErrorCode.ALREADY_OWNED))
            else -> sink.completeExceptionally(
                PurchasesError(result.debugMessage.ifBlank { "Store error" }, PurchaseErrorCode.STORE_ERROR),
            )
        }
    }

    private suspend fun launchAndAwaitPurchase(
        client: BillingClient,
        productDetails: ProductDetails,
        offerToken: String,
        activityProvider: () -> Activity,
    ): Purchase {
        // The sink is installed before launching, so a result delivered quickly by the listener is
        // not lost.
        val sink = CompletableDeferred<Purchase>()
        currentPurchaseSink = sink
        try {
            val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .setOfferToken(offerToken)
                .build()
            val flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(listOf(productParams))
                .setObfuscatedAccountId(appUserId.take(64))
                .build()
            // The provider is called only now, so the activity is the one in front at launch time.
            val launch = client.launchBillingFlow(activityProvider(), flowParams)
            // A launch that fails throws at once instead of waiting on a sink that would never
            // complete.
            if (launch.responseCode != BillingClient.BillingResponseCode.OK) {
                throw PurchasesError(
                    launch.debugMessage.ifBlank { "Failed to launch billing flow" },
                    PurchaseErrorCode.STORE_ERROR,
                )
            }
            return sink.await()
        } finally {
            // Cleared on every exit, including cancellation, so later updates are not routed to a
            // finished purchase.
            currentPurchaseSink = null
        }
    }

    private suspend fun acknowledgeIfNeeded(client: BillingClient, purchase: Purchase) {
        // Already-acknowledged purchases need no call, so restoring the same token again is
        // harmless.
        if (purchase.isAcknowledged) return
        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        // The suspending acknowledgePurchase extension from the billing Kotlin library waits for
        // the result.
        val result = client.acknowledgePurchase(params)
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            // The raw response code is kept in statusCode, and the message names the orderId
            // or, without one, the purchase token.
            throw PurchasesError(
                "Failed to acknowledge purchase ${purchase.orderId ?: purchase.purchaseToken}: ${result.responseCode} ${result.debugMessage}",
                PurchaseErrorCode.STORE_ERROR,
                statusCode = result.responseCode,
            )
        }
    }

    /**
     * Queries subscriptions only; one-time in-app products are not included in restore.
     */
    private suspend fun queryActivePurchases(client: BillingClient): List<Purchase> =
        suspendCoroutine { cont ->
            val params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
            // A non-OK result resumes with a STORE_ERROR; otherwise the purchased items are
            // returned.
            client.queryPurchasesAsync(params, QueryPurchasesListener(cont))
        }

    companion object {
        private const val PREFS_NAME = "io.beltefen.purchases"
        private const val KEY_APP_USER_ID = "app_user_id"
        /**
         * The backslash makes the dollar sign literal instead of starting a string template.
         */
        private const val ANON_PREFIX = "\$RCAnonymousID:"
        private const val PAYWALL_CACHE_DIR = "beltefen-paywalls"

        /**
         * Volatile so an instance published by configure on one thread is seen by shared on
         * another.
         */
        @Volatile
        private var instance: Purchases? = null

        /**
         * Creates the shared instance. Each call replaces the previously
         * configured instance.
         */
        @JvmOverloads
        @JvmStatic
        fun configure(
            context: Context,
            apiKey: String,
            appUserId: String? = null,
            baseUrl: String = "https://api.purchases.example",
            speedConfig: PaywallSpeedConfig = PaywallSpeedConfig(),
        ): Purchases {
            // Uses the application context so no activity is kept alive by the instance.
            val appContext = context.applicationContext
            val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val previousId = prefs.getString(KEY_APP_USER_ID, null)
            // An explicit id wins; otherwise the stored id is reused or a new anonymous one is
            // generated.
            val resolvedId = appUserId ?: resolveAnonymousId(prefs)
            // Persisting an explicit id lets a later configure without one reuse it.
            if (appUserId != null) prefs.edit().putString(KEY_APP_USER_ID, appUserId).apply()

            val api = Api(apiKey = apiKey, baseUrl = baseUrl)
            // The replaced instance stops prefetching: its scope is cancelled and its foreground
            // observer removed.
            instance?.let { old ->
                old.speedScope.cancel()
                old.lifecycleObserver?.let { observer ->
                    Handler(Looper.getMainLooper()).post { ProcessLifecycleOwner.get().lifecycle.removeObserver(observer) }
                }
            }
            // Each call builds a new instance and publishes it before onConfigured runs; like a
            // login, a changed explicit id drops all cached paywalls.
            return Purchases(appContext, api, prefs, resolvedId, apiKey, speedConfig).also {
                if (appUserId != null && appUserId != previousId) it.paywallCacheLayer.invalidateAll()
                instance = it
                it.onConfigured()
            }
        }

        @JvmStatic
        val shared: Purchases
            /**
             * Reading shared before any configure call throws NOT_CONFIGURED.
             */
            @Throws(PurchasesError::class)
            get() = instance ?: throw PurchasesError(
                "Purchases.configure() must be called before use",
                PurchaseErrorCode.NOT_CONFIGURED,
            )

        /**
         * The first call generates and stores an id; later calls return the same stored value
         * until something overwrites it.
         */
        private fun resolveAnonymousId(prefs: SharedPreferences): String {
            val existing = prefs.getString(KEY_APP_USER_ID, null)
            if (existing != null) return existing
            // The prefix is followed by a random 36-character UUID string.
            val generated = ANON_PREFIX + UUID.randomUUID().toString()
            prefs.edit().putString(KEY_APP_USER_ID, generated).apply()
            return generated
        }
    }
}
