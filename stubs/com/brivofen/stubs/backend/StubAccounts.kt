// Stand-in for the backend's account and session store: the accounts, the bearer tokens it
// issued for them, and the devices (X-Device-* headers) seen calling with those tokens.
package com.brivofen.stubs.backend

import com.sun.net.httpserver.HttpExchange
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class StubAccount(val id: Long) {
    /** Devices that called with this account's tokens, by device id. */
    val devices = ConcurrentHashMap<String, StubDevice>()
}

data class StubDevice(val id: String, val name: String, val os: String, val appVersion: String, val lastSeenMillis: Long)

class StubAccounts {
    private val nextId = AtomicLong(1000)
    private val accounts = ConcurrentHashMap<Long, StubAccount>()
    private val tokens = ConcurrentHashMap<String, Long>()
    private val random = SecureRandom()

    fun create(): StubAccount = StubAccount(nextId.incrementAndGet()).also { accounts[it.id] = it }

    fun account(id: Long): StubAccount? = accounts[id]

    /** A new token for [account], in the opaque form the client accepts (`bcg_test_` + 22 alphanumerics). */
    fun issueToken(account: StubAccount): String {
        val token = "bcg_test_" + (1..22).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString("")
        tokens[token] = account.id
        return token
    }

    fun accountFor(token: String?): StubAccount? = token?.let { tokens[it] }?.let { accounts[it] }

    fun revoke(token: String) {
        tokens.remove(token)
    }

    /** Records the calling device; the header names a device only when it is first seen, so a rename sticks. */
    internal fun noteDevice(account: StubAccount, exchange: HttpExchange) {
        val headers = exchange.requestHeaders
        val id = headers.getFirst("X-Device-Id") ?: return
        account.devices[id] = StubDevice(
            id = id,
            name = account.devices[id]?.name ?: headers.getFirst("X-Device-Name").orEmpty(),
            os = headers.getFirst("X-Device-OS").orEmpty(),
            appVersion = headers.getFirst("X-App-Version").orEmpty(),
            lastSeenMillis = System.currentTimeMillis(),
        )
    }

    private companion object {
        const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    }
}
