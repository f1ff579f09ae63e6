// Stand-in for the backend's whitelist endpoints: the account's monthly whitelist quota
// (`GET api/v1/whitelist/quota`), the free monthly allowance claim (`POST api/v1/whitelist/free/claim`)
// and whitelist packs (`GET api/v1/billing/whitelist/packs`, `POST …/checkout`, `GET …/purchases`).
// A month's limit is the plan's allowance (premium accounts as [StubBackend.isPremium] decides, or the
// free allowance once claimed that month) plus the bytes of credited packs; its use is what
// [recordUse] counted (the traffic a node reports). A pack checkout answers an invoice and a payment
// page on this stand-in (`pay/whitelist/{invoice}`) that takes no payment, so every pack purchase
// stays pending. Only test code may credit one ([markPaid]). The working set carries the same quota.
package com.brivofen.stubs.backend

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class WhitelistRoutes : StubArea {
    class Pack(val id: String, val bytes: Long, val amountMinor: Long, val savingsPercent: Int)

    private class Purchase(val id: String, val accountId: Long, val pack: Pack, val body: JsonObject, var paid: Boolean = false)

    val packs = listOf(Pack("wl-1gb", GB, 9900, 0), Pack("wl-5gb", 5 * GB, 39900, 19))

    /** Quota reads that reached the endpoint. */
    val quotaReads = AtomicInteger()

    /** Purchase-list reads that reached the endpoint. */
    val purchaseReads = AtomicInteger()

    /** Bytes used by account and month start. */
    private val used = ConcurrentHashMap<Pair<Long, Long>, Long>()

    /** Month of the last free claim by account (`a…`) and by device (`d…`). */
    private val claims = ConcurrentHashMap<String, Long>()
    private val purchases = ConcurrentHashMap<String, Purchase>()
    private val byKey = ConcurrentHashMap<String, String>()
    private lateinit var backend: StubBackend

    /** Counts [bytes] of whitelist traffic against the account this month. */
    fun recordUse(accountId: Long, bytes: Long) {
        used.merge(accountId to monthStart(), bytes, Long::plus)
    }

    /** Tests only: the provider reports the pack invoice [invoiceId] paid now. */
    fun markPaid(invoiceId: String) {
        purchases.getValue(invoiceId).paid = true
    }

    override fun register(router: StubRouter, backend: StubBackend) {
        this.backend = backend
        val rails = backend.area<BillingRoutes>().rails
        router.get("api/v1/whitelist/quota", authenticated = true) { call ->
            quotaReads.incrementAndGet()
            StubReply.json(buildJsonObject { put("success", true); put("data", quota(call.account!!.id)) })
        }
        router.post("api/v1/whitelist/free/claim", authenticated = true) { call ->
            val id = call.account!!.id
            if (backend.isPremium(id)) {
                return@post StubReply.error(409, "WHITELIST_FREE_NOT_APPLICABLE", "Premium includes its own whitelist allowance")
            }
            val month = monthStart()
            val keys = listOfNotNull("a$id", call.header("X-Device-Id")?.let { "d$it" })
            synchronized(claims) {
                if (keys.any { claims[it] == month }) {
                    return@post StubReply.json(buildJsonObject {
                        put("error", buildJsonObject {
                            put("code", "WHITELIST_FREE_DEVICE_USED"); put("message", "Already claimed this month")
                            put("details", buildJsonObject { put("resets_at", nextMonthStart()) })
                        })
                    }, status = 409)
                }
                keys.forEach { claims[it] = month }
            }
            StubReply.json(buildJsonObject { put("success", true); put("data", quota(id)) })
        }
        router.get("api/v1/billing/whitelist/packs", authenticated = true) {
            StubReply.json(buildJsonObject {
                put("data", buildJsonObject {
                    put("enabled", true); put("eligible", true)
                    put("packs", buildJsonArray {
                        packs.forEach { p ->
                            add(buildJsonObject {
                                put("id", p.id); put("code", p.id); put("kind", "pack"); put("bytes", p.bytes)
                                put("savings_percent", p.savingsPercent)
                                put("price", buildJsonObject {
                                    put("currency", "RUB"); put("amount_minor", p.amountMinor)
                                    put("amount_decimal", "%d.%02d".format(p.amountMinor / 100, p.amountMinor % 100))
                                })
                            })
                        }
                    })
                })
            })
        }
        router.post("api/v1/billing/whitelist/checkout", authenticated = true) { call ->
            val key = call.header("Idempotency-Key")
                ?: return@post StubReply.error(400, "VALIDATION_ERROR", "Idempotency-Key is required")
            val body = call.json()
            val pack = packs.firstOrNull { it.id == body.string("pack_id") }
                ?: return@post StubReply.error(400, "WHITELIST_PACK_NOT_AVAILABLE", "No such pack")
            val methods = rails[body.string("provider") ?: "wata"]
                ?: return@post StubReply.error(400, "INVALID_PROVIDER", "Payment provider is not available")
            if (body.string("payment_method")?.let { it !in methods } == true) {
                return@post StubReply.error(400, "INVALID_PAYMENT_METHOD", "Payment method is not available")
            }
            val account = call.account!!.id
            // The key names one invoice for one account and one body; a repeat answers that invoice.
            byKey["$account/$key"]?.let { purchases.getValue(it) }?.let { held ->
                return@post if (held.body == body) StubReply.json(checkoutJson(call, held))
                else StubReply.error(409, "IDEMPOTENCY_CONFLICT", "Idempotency key reused with a different body")
            }
            val purchase = Purchase(UUID.randomUUID().toString(), account, pack, body)
            purchases[purchase.id] = purchase
            byKey["$account/$key"] = purchase.id
            StubReply.json(checkoutJson(call, purchase), status = 201)
        }
        router.get("api/v1/billing/whitelist/purchases", authenticated = true) { call ->
            purchaseReads.incrementAndGet()
            StubReply.json(buildJsonObject {
                put("data", buildJsonObject {
                    put("purchases", buildJsonArray {
                        purchases.values.filter { it.accountId == call.account!!.id }.forEach {
                            add(buildJsonObject {
                                put("invoice_id", it.id); put("pack_id", it.pack.id); put("bytes", it.pack.bytes)
                                put("status", if (it.paid) "active" else "pending")
                            })
                        }
                    })
                })
            })
        }
        // The payment page a pack checkout links to. It shows the invoice; no payment can be made here.
        router.get("pay/whitelist/{invoice}") { call ->
            val purchase = purchases[call.params["invoice"]] ?: return@get StubReply.error(404, "NOT_FOUND", "No such invoice")
            StubReply.json(buildJsonObject {
                put("invoice_id", purchase.id); put("status", if (purchase.paid) "paid" else "pending")
            })
        }
    }

    /** The account's quota now, as the quota endpoint and the working set carry it. */
    fun quota(account: Long): JsonObject = buildJsonObject {
        val month = monthStart()
        val premium = backend.isPremium(account)
        val claimed = claims["a$account"] == month
        val base = if (premium) PREMIUM_BYTES else if (claimed) FREE_BYTES else 0L
        val packBytes = purchases.values.filter { it.accountId == account && it.paid }.sumOf { it.pack.bytes }
        val limit = base + packBytes
        val use = used[account to month] ?: 0L
        put("eligible", true); put("enforced", true)
        put("limit_bytes", limit); put("used_bytes", use); put("remaining_bytes", (limit - use).coerceAtLeast(0))
        put("exhausted", use >= limit); put("warn_ratio", 0.8)
        put("window_start", month); put("resets_at", nextMonthStart()); put("as_of", System.currentTimeMillis() / 1000)
        put("pack_balance_bytes", packBytes); put("plan", if (premium) "premium" else "free")
        if (!premium) {
            put("free_allowance", buildJsonObject {
                put("claimed", claimed); put("limit_bytes", FREE_BYTES)
                put("window_start", month); put("resets_at", nextMonthStart())
            })
        }
    }

    private fun checkoutJson(call: StubCall, purchase: Purchase) = buildJsonObject {
        put("data", buildJsonObject {
            put("invoice_id", purchase.id)
            put("status", if (purchase.paid) "active" else "pending")
            put("payment_url", "http://${call.header("Host")}/pay/whitelist/${purchase.id}")
        })
    }

    private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private fun monthStart(): Long = LocalDate.now(ZoneOffset.UTC).withDayOfMonth(1).atStartOfDay().toEpochSecond(ZoneOffset.UTC)

    private fun nextMonthStart(): Long =
        LocalDate.now(ZoneOffset.UTC).withDayOfMonth(1).plusMonths(1).atStartOfDay().toEpochSecond(ZoneOffset.UTC)

    companion object {
        const val GB = 1_000_000_000L
        const val FREE_BYTES = 100_000_000L
        const val PREMIUM_BYTES = 10 * GB
    }
}
