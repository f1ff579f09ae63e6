// Stand-in for the backend's App Store endpoints: `GET api/v1/billing/app-store/config` hands out
// the app's products and the caller's app account token, and decides from the Storefront and time
// zone headers whether the App Store sells there and whether web checkout is offered;
// `POST …/transactions` checks a signed transaction against what the App Store stand-in issued
// ([StubAppStore]) and answers with its state. An unpaid transaction answers pending and grants
// nothing; a paid one entitles the account until its expiry.
package com.brivofen.stubs.backend

import com.brivofen.stubs.store.StubAppStore
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class AppStoreRoutes : StubArea {
    class Product(val productId: String, val planId: String, val planName: String, val periodDays: Int)

    class Verdict(val transactionId: String, val entitled: Boolean)

    val products = listOf(
        Product("com.brivofen.premium.month", "premium_30", "Premium, 30 days", 30),
        Product("com.brivofen.premium.year", "premium_365", "Premium, 365 days", 365),
    )

    /** Storefronts where the App Store does not sell the plans; web checkout is offered there. */
    val storeClosedIn = mutableSetOf("RUS")

    /** Device time zones (sent with `/` as `.`) that are offered web checkout beside the store. */
    val webCheckoutZones = mutableSetOf("Europe.Moscow")

    /** Every transaction the backend checked, with its verdict, in order. */
    val verdicts = CopyOnWriteArrayList<Verdict>()

    /** The expiry of the latest entitled verdict, by account. */
    private val entitledUntil = ConcurrentHashMap<Long, Instant>()

    /** Whether an entitled verdict still covers the account. */
    fun isEntitled(accountId: Long): Boolean = entitledUntil[accountId]?.isAfter(Instant.now()) == true

    override fun register(router: StubRouter, backend: StubBackend) {
        router.get("api/v1/billing/app-store/config", authenticated = true) { call ->
            val storefront = call.header("X-App-Storefront")
            val zone = call.header("X-Device-Time-Zone")
            val reason = when {
                storefront != null && storefront in storeClosedIn -> "storefront"
                zone != null && zone in webCheckoutZones -> "timezone"
                else -> null
            }
            StubReply.json(buildJsonObject {
                put("data", buildJsonObject {
                    put("enabled", storefront !in storeClosedIn)
                    put("bundle_id", StubAppStore.BUNDLE_ID)
                    put("app_account_token", tokenOf(call.account!!.id))
                    put("products", buildJsonArray {
                        products.forEach {
                            add(buildJsonObject {
                                put("product_id", it.productId); put("plan_id", it.planId)
                                put("plan_name", it.planName); put("period_days", it.periodDays)
                            })
                        }
                    })
                    put("manage_url", "https://apps.apple.com/account/subscriptions")
                    if (reason != null) {
                        put("web_checkout", buildJsonObject { put("offered", true); put("reason", reason); put("path", "/plans") })
                    }
                })
            })
        }
        router.post("api/v1/billing/app-store/transactions", authenticated = true) { call ->
            val signed = call.json()["signed_transaction"]?.jsonPrimitive?.content.orEmpty()
            val sale = StubAppStore.sale(signed)
                ?: return@post StubReply.error(422, "APP_STORE_TRANSACTION_INVALID", "Unknown transaction")
            if (sale.appAccountToken != tokenOf(call.account!!.id)) {
                return@post StubReply.error(409, "APP_STORE_OTHER_ACCOUNT", "The purchase belongs to another account")
            }
            val product = products.find { it.productId == sale.transaction.productId }
                ?: return@post StubReply.error(422, "APP_STORE_UNKNOWN_PRODUCT", "Unknown product")
            val paid = sale.paid
            verdicts += Verdict(sale.transaction.transactionId, paid)
            val expiry = Instant.now().plusSeconds(product.periodDays * 86_400L)
            if (paid) entitledUntil[call.account.id] = expiry
            StubReply.json(buildJsonObject {
                put("data", buildJsonObject {
                    put("state", if (paid) "active" else "pending")
                    put("entitled", paid)
                    put("auto_renew", paid)
                    if (paid) put("expires_at", expiry.toString())
                    put("plan_name", product.planName)
                    put("product_id", product.productId)
                    put("environment", "Sandbox")
                })
            })
        }
    }

    /** The app account token the store tags this account's purchases with. */
    fun tokenOf(accountId: Long): String = UUID.nameUUIDFromBytes("app-store:$accountId".encodeToByteArray()).toString()
}
