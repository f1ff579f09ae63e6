// Stand-in for Google Play's own record of what it sold: each purchase token it issued, with the
// product, base plan and (obfuscated) account it went to, and whether the backend acknowledged it.
// Play is not here, so no money is taken: every sale is unpaid, and nothing in the program or the
// stand-ins sets it otherwise.
package com.brivofen.stubs.store

import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

object StubPlayStore {
    class Sale(val token: String, val productId: String, val basePlanId: String, val accountId: String) {
        /** Whether Play took the payment; it never does here. */
        @Volatile
        var paid: Boolean = false

        /** Whether the backend acknowledged the purchase, as it does with each one it grants. */
        @Volatile
        var acknowledged: Boolean = false
    }

    private val sales = ConcurrentHashMap<String, Sale>()
    private val random = SecureRandom()

    fun sell(productId: String, basePlanId: String, accountId: String): Sale {
        val token = "play_" + (1..32).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString("")
        return Sale(token, productId, basePlanId, accountId).also { sales[token] = it }
    }

    fun sale(token: String): Sale? = sales[token]

    fun salesTo(accountId: String): List<Sale> = sales.values.filter { it.accountId == accountId }

    private const val ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789"
}
