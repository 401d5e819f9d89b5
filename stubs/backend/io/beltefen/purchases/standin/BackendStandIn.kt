/*
 * Stand-in for the REST subscriptions backend that Api talks to, which can't be had here: an
 * in-memory server on 127.0.0.1 over the JDK's com.sun.net.httpserver. It answers every path Api
 * calls from the state that earlier calls built, and offerings, paywalls, placements, currencies
 * and the Customer Center config from seed.json, and the paywalls' images from assets/. It can't
 * verify a Play purchase with Google, so a confirmed or restored purchase is recorded as a pending
 * subscription and grants nothing: every user stays unpaid.
 */
package io.beltefen.purchases.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class BackendStandIn(port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val baseUrl = "http://127.0.0.1:${server.address.port}"
    private val seed = Json.parseToJsonElement(
        javaClass.getResourceAsStream("/seed.json")!!.use { it.readBytes().decodeToString() }.replace("\$BASE_URL", baseUrl),
    ).jsonObject
    private val products = seed.getValue("products").jsonObject
    private val paywalls = (seed.getValue("paywalls").jsonArray + seed.getValue("offerings").jsonObject
        .getValue("offerings").jsonArray.mapNotNull { it.jsonObject["paywall"] })
        .associateBy { it.jsonObject.str("identifier") }
    private val users = HashMap<String, User>()
    private var sequence = 0

    /** Each request as "METHOD /path", and bodies that the backend keeps as they came, for whoever looks at its records. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    val confirms = mutableListOf<JsonObject>()
    val restores = mutableListOf<JsonObject>()
    val exposures = mutableListOf<JsonObject>()
    val surveys = mutableListOf<JsonObject>()

    private class Refusal(val status: Int, message: String) : Exception(message)

    private class Subscription(val id: String, var productId: String, val purchaseToken: String) {
        val startsAt: String = Instant.now().toString()
        var status = "pending"
        var willRenew = true
        var offerId: String? = null
    }

    private inner class User(val id: String) {
        val attributes = LinkedHashMap<String, String>()
        val devices = mutableListOf<JsonObject>()
        val subscriptions = mutableListOf<Subscription>()
        val balances = seed.getValue("currencies").jsonArray
            .associateTo(LinkedHashMap()) { it.jsonObject.str("code") to it.jsonObject.getValue("balance").jsonPrimitive.double }
    }

    fun start() = apply {
        server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
        server.start()
    }

    override fun close() = server.stop(0)

    fun attributes(appUserId: String): Map<String, String> = synchronized(this) { user(appUserId).attributes.toMap() }

    private fun user(id: String) = users.getOrPut(id) { User(id) }

    private fun handle(exchange: HttpExchange) {
        requests += "${exchange.requestMethod} ${exchange.requestURI.rawPath}"
        val path = exchange.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        if (path.size == 2 && path[0] == "assets") return serveAsset(exchange, path[1])
        val text = exchange.requestBody.use { it.readBytes().decodeToString() }
        val (status, reply) = try {
            val body = if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
            200 to route(exchange.requestMethod, path, body)
        } catch (refusal: Refusal) {
            refusal.status to envelope(refusal.message!!)
        } catch (bad: Exception) {
            400 to envelope("Bad request: ${bad.message}")
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun serveAsset(exchange: HttpExchange, name: String) {
        val bytes = javaClass.getResourceAsStream("/assets/$name")?.use { it.readBytes() }
        if (bytes == null) return exchange.sendResponseHeaders(404, -1).also { exchange.close() }
        exchange.responseHeaders.add("Content-Type", "image/png")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun envelope(message: String) = buildJsonObject { putJsonObject("error") { put("error", message) } }

    private fun route(method: String, path: List<String>, body: JsonObject): JsonElement {
        fun on(verb: String, pattern: String): Boolean {
            val parts = pattern.split('/')
            return method == verb && path.size == parts.size && parts.indices.all { parts[it] == "*" || parts[it] == path[it] }
        }
        return when {
            on("GET", "subscription/entitlements/*") -> entitlements(user(path[2]))
            on("POST", "subscription/confirm") -> link(body, confirms)
            on("POST", "subscription/restore") -> link(body, restores)
            on("POST", "v1/customers/login") -> login(body.str("anonymousAppUserId"), body.str("identifiedAppUserId"))
            on("POST", "v1/customers/logout") -> buildJsonObject {
                put("newAnonymousAppUserId", user("\$RCAnonymousID:" + UUID.randomUUID()).id)
            }
            on("POST", "v1/checkout/session") -> checkout(body)
            on("POST", "v1/subscribers/*/attributes") -> ok { user(path[2]).attributes.putAll(body.getValue("attributes").jsonObject.mapValues { it.value.jsonPrimitive.content }) }
            on("POST", "v1/subscribers/*/devices") -> registerDevice(user(path[2]), body)
            on("GET", "v1/subscribers/*/virtual-currencies") -> buildJsonObject {
                put("balances", JsonArray(user(path[2]).balances.map { (code, balance) -> balance(code, balance) }))
            }
            on("POST", "v1/subscribers/*/virtual-currencies/*/spend") -> spend(user(path[2]), path[4], body)
            on("GET", "v1/subscribers/*/offerings") -> seed.getValue("offerings")
            on("GET", "v1/paywalls/by-identifier/*") -> paywalls[path[3]] ?: throw Refusal(404, "No paywall ${path[3]}")
            on("POST", "v1/paywalls/by-identifier/*/exposures") -> ok { exposures += JsonObject(body + ("identifier" to JsonPrimitive(path[3]))) }
            on("POST", "v1/placements/*/evaluate") -> seed.getValue("placements").jsonObject[path[2]]
                ?: buildJsonObject { put("present", false); put("ruleReason", "no_campaign") }
            on("GET", "v1/customer-center/*") -> customerCenter(user(path[2]))
            on("POST", "v1/customer-center/*/survey") -> ok { surveys += JsonObject(body + ("appUserId" to JsonPrimitive(path[2]))) }
            on("POST", "v1/customer-center/*/subscriptions/*/*") -> customerCenterAction(user(path[2]), path[4], path[5], body)
            else -> throw Refusal(404, "No route for $method /${path.joinToString("/")}")
        }
    }

    private fun ok(change: () -> Unit): JsonElement {
        change()
        return JsonObject(emptyMap())
    }

    private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.content ?: throw Refusal(400, "Missing $key")

    private fun knownProduct(productId: String) =
        productId.also { if (it !in products) throw Refusal(400, "Unknown product $it") }

    private fun entitlements(user: User) = buildJsonObject {
        put("userId", user.id)
        put("isPremium", false)
        putJsonArray("entitlements") {}
        user.subscriptions.lastOrNull()?.let { sub ->
            putJsonObject("subscription") {
                put("status", STATUS_NUMBERS.getValue(sub.status))
                put("store", GOOGLE)
                put("productId", sub.productId)
                put("startsAt", sub.startsAt)
                put("willRenew", sub.willRenew)
            }
        }
    }

    /** Confirm and restore: the purchase token is linked to the user, moved from any other user. */
    private fun link(body: JsonObject, record: MutableList<JsonObject>): JsonElement {
        val user = user(body.str("appUserId"))
        val token = body.str("purchaseToken")
        val productId = knownProduct(body.str("productId"))
        if (body.str("store").toInt() != GOOGLE) throw Refusal(400, "Only Google Play purchases are accepted")
        record += body
        val sub = users.values.firstNotNullOfOrNull { owner ->
            owner.subscriptions.firstOrNull { it.purchaseToken == token }?.also { owner.subscriptions.remove(it) }
        } ?: Subscription("sub_${++sequence}", productId, token)
        user.subscriptions += sub
        return JsonObject(emptyMap())
    }

    private fun login(anonymousId: String, identifiedId: String): JsonElement {
        val target = user(identifiedId)
        val anonymous = users[anonymousId]?.takeIf { anonymousId != identifiedId && anonymousId.startsWith("\$RCAnonymousID:") }
        if (anonymous != null) {
            users.remove(anonymousId)
            anonymous.attributes.forEach { (key, value) -> target.attributes.putIfAbsent(key, value) }
            target.devices += anonymous.devices
            target.subscriptions += anonymous.subscriptions
        }
        return buildJsonObject {
            put("appUserId", target.id)
            put("wasMerged", anonymous != null)
        }
    }

    private fun checkout(body: JsonObject) = buildJsonObject {
        val price = body.str("priceId")
        body.str("successUrl")
        body.str("cancelUrl")
        val id = "cs_${++sequence}"
        put("id", id)
        put("url", "$baseUrl/checkout/$id?user=${URLEncoder.encode(body.str("appUserId"), "UTF-8")}&price=${URLEncoder.encode(price, "UTF-8")}")
    }

    private fun registerDevice(user: User, body: JsonObject): JsonObject {
        val token = body.str("pushToken")
        user.devices.removeAll { it.str("pushToken") == token }
        return buildJsonObject {
            put("id", "dev_${++sequence}")
            put("pushToken", token)
            put("platform", body.str("platform"))
        }.also { user.devices += it }
    }

    private fun balance(code: String, balance: Double) = buildJsonObject {
        put("code", code)
        put("name", seed.getValue("currencies").jsonArray.first { it.jsonObject.str("code") == code }.jsonObject.str("name"))
        put("balance", balance)
    }

    private fun spend(user: User, code: String, body: JsonObject): JsonElement {
        val balance = user.balances[code] ?: throw Refusal(404, "Unknown currency $code")
        val amount = body.str("amount").toDouble()
        if (amount <= 0) throw Refusal(400, "Amount must be positive")
        if (amount > balance) throw Refusal(400, "Insufficient $code balance: $balance")
        user.balances[code] = balance - amount
        return buildJsonObject {
            put("code", code)
            put("balance", balance - amount)
        }
    }

    private fun customerCenter(user: User) = buildJsonObject {
        put("appUserId", user.id)
        put("subscriptions", buildJsonArray {
            for (sub in user.subscriptions) add(buildJsonObject {
                val product = products.getValue(sub.productId).jsonObject
                put("id", sub.id)
                put("provider", "google")
                put("productId", sub.productId)
                put("displayName", product.str("name"))
                put("status", sub.status)
                put("willRenew", sub.willRenew)
                put("priceText", product.str("price"))
                put("actions", JsonArray(actions(sub)))
            })
        })
        put("deepLinks", seed.getValue("deepLinks"))
        put("config", seed.getValue("customerCenter"))
    }

    private fun actions(sub: Subscription): List<JsonObject> {
        fun action(type: String, label: String, newProductId: String? = null) = buildJsonObject {
            put("type", type)
            put("label", label)
            newProductId?.let { put("newProductId", it) }
        }
        return when (sub.status) {
            "cancelled" -> listOf(action("reactivate", "Resume subscription"))
            "pending" -> listOf(action("cancel", "Cancel subscription"), action("request_refund", "Request a refund")) +
                (products.keys - sub.productId).map { action("change_plan", "Switch to ${products.getValue(it).jsonObject.str("name")}", it) }
            else -> emptyList()
        }
    }

    private fun customerCenterAction(user: User, subscriptionId: String, action: String, body: JsonObject): JsonElement {
        val sub = user.subscriptions.firstOrNull { it.id == subscriptionId }
            ?: throw Refusal(404, "Unknown subscription $subscriptionId")
        fun expect(status: String) {
            if (sub.status != status) throw Refusal(409, "Subscription is ${sub.status}")
        }
        when (action) {
            "cancel" -> {
                expect("pending")
                sub.status = when (body.str("mode")) {
                    "period_end" -> "cancelled"
                    "immediate" -> "expired"
                    else -> throw Refusal(400, "Unknown cancel mode ${body.str("mode")}")
                }
                sub.willRenew = false
            }
            "reactivate" -> {
                expect("cancelled")
                sub.status = "pending"
                sub.willRenew = true
            }
            "change-plan" -> {
                expect("pending")
                sub.productId = knownProduct(body.str("newProductId"))
            }
            "refund" -> {
                if (sub.status == "refunded") throw Refusal(409, "Already refunded")
                sub.status = "refunded"
                sub.willRenew = false
            }
            "accept-offer" -> return acceptOffer(sub, body.str("offerId"))
            else -> throw Refusal(404, "Unknown action $action")
        }
        return JsonObject(emptyMap())
    }

    private fun acceptOffer(sub: Subscription, offerId: String) = buildJsonObject {
        val offer = seed.getValue("customerCenter").jsonObject["retention"]?.jsonObject?.get("offers")?.jsonArray
            ?.firstOrNull { it.jsonObject.str("id") == offerId }
        val refusal = when {
            offer == null -> "Offer $offerId is not available"
            sub.offerId != null -> "An offer was already applied to this subscription"
            sub.status != "pending" && sub.status != "cancelled" -> "Subscription is ${sub.status}"
            else -> null
        }
        if (refusal == null) {
            sub.offerId = offerId
            sub.status = "pending"
            sub.willRenew = true
        }
        put("accepted", refusal == null)
        refusal?.let { put("message", it) }
    }

    companion object {
        private const val GOOGLE = 3
        private val STATUS_NUMBERS = mapOf("pending" to 4, "cancelled" to 3, "expired" to 2, "refunded" to 2)
    }
}

/** Serves on 127.0.0.1 at the port given (8080 without one) until the process is stopped. */
fun main(args: Array<String>) {
    val standIn = BackendStandIn(args.firstOrNull()?.toInt() ?: 8080).start()
    println("Backend stand-in listening on ${standIn.baseUrl}")
}
