// Stand-in for the backend's account endpoints (account-number sign-up and login, browser sign-in
// code exchange with its web login page, profile, web session token, logout, account deletion,
// device codes) and the device endpoints (list, rename, revoke, limit clean-up, install codes).
// Accounts, sessions, devices and codes are kept in memory; each account holds at most
// [deviceLimit] devices, and a sign-in beyond that carries a device-limit block.
package com.brivofen.stubs.backend

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

class AccountRoutes : StubArea {
    @Volatile
    var deviceLimit = 2

    /** Set by a test: the next sign-up creates its account but its answer is lost (502). */
    @Volatile
    var loseNextSignUpAnswer = false

    private class Profile(val number: String?, val email: String?, val provider: String, val createdAt: String)
    private class Session(val accountId: Long, val deviceId: String)
    private class Pending(val challenge: String, val email: String, val provider: String)
    private class DeviceCode(val userCode: String, var approvedFor: Long? = null, var denied: Boolean = false)
    private class InstallCode(val id: String, val accountId: Long, val expiresAt: Instant, val createdAt: Instant)

    private lateinit var accounts: StubAccounts
    private val random = SecureRandom()
    private val profiles = ConcurrentHashMap<Long, Profile>()
    private val byNumber = ConcurrentHashMap<String, Long>()
    private val byEmail = ConcurrentHashMap<String, Long>()
    private val byIdempotencyKey = ConcurrentHashMap<String, String>()
    private val sessions = ConcurrentHashMap<String, Session>()
    private val firstSeen = ConcurrentHashMap<String, String>()
    private val cleanupTokens = ConcurrentHashMap<String, Long>()
    private val authCodes = ConcurrentHashMap<String, Pending>()
    private val deviceCodes = ConcurrentHashMap<String, DeviceCode>()
    private val installCodes = ConcurrentHashMap<String, InstallCode>()

    /** The web sign-in page's approval of a shown device code, as the signed-in [accountNumber]. */
    fun approveDeviceCode(userCode: String, accountNumber: String) {
        deviceCodes.values.single { it.userCode == userCode }.approvedFor = byNumber.getValue(accountNumber)
    }

    val accountCount: Int get() = byNumber.size

    /** The account's device list as the backend holds it. */
    fun deviceIds(accountNumber: String): Set<String> = accounts.account(byNumber.getValue(accountNumber))!!.devices.keys

    override fun register(router: StubRouter, backend: StubBackend) {
        accounts = backend.accounts
        router.post("api/v1/auth/account") { call ->
            val key = call.header("Idempotency-Key")
                ?: return@post StubReply.error(400, "VALIDATION_ERROR", "Idempotency-Key is required")
            // A repeated key answers with the account it created, never a second one.
            val number = byIdempotencyKey.computeIfAbsent(key) {
                var n: String
                do n = (1..16).map { i -> if (i == 1) '1' + random.nextInt(9) else '0' + random.nextInt(10) }.joinToString("")
                while (byNumber.containsKey(n))
                val account = accounts.create()
                profiles[account.id] = Profile(n, null, "account", now())
                byNumber[n] = account.id
                n
            }
            if (loseNextSignUpAnswer) return@post StubReply.error(502, "BAD_GATEWAY", "Upstream answer lost").also { loseNextSignUpAnswer = false }
            val account = accounts.account(byNumber.getValue(number))!!
            StubReply.json(accountAnswer(number, signIn(account, deviceOf(call.json()))))
        }
        router.post("api/v1/auth/account/login") { call ->
            val body = call.json()
            val id = byNumber[body.string("account_number")]
                ?: return@post StubReply.error(401, "INVALID_ACCOUNT", "Unknown account number")
            StubReply.json(accountAnswer(profiles.getValue(id).number!!, signIn(accounts.account(id)!!, deviceOf(body))))
        }
        // The web login page: signs in [email] with [provider] and sends the browser back with a code.
        for (page in listOf("login", "signup")) {
            router.get("{locale}/$page") { call ->
                val code = token("code_")
                authCodes[code] = Pending(call.query.getValue("code_challenge"), call.query["email"] ?: "user@mail.test", call.query["provider"] ?: "google")
                val back = call.query.getValue("redirect_uri") + "?code=$code&state=" + URLEncoder.encode(call.query.getValue("state"), Charsets.UTF_8)
                StubReply(302, headers = mapOf("Location" to back))
            }
        }
        router.post("api/v1/auth/exchange-code") { call ->
            val body = call.json()
            val code = body.string("code")
            val pending = authCodes[code] ?: return@post StubReply.error(400, "INVALID_GRANT", "Unknown or used code")
            if (s256(body.string("code_verifier")!!) != pending.challenge) {
                return@post StubReply.error(400, "INVALID_GRANT", "PKCE verifier does not match")
            }
            val id = byEmail[pending.email]?.also { id ->
                val held = profiles.getValue(id).provider
                // The email already signs in another way: the user must link the two first.
                if (held != pending.provider) return@post StubReply.json(buildJsonObject {
                    put("email", pending.email); put("provider", held); put("linking_token", token("link_"))
                    put("message", "This email already signs in with $held")
                }, status = 409)
            } ?: accounts.create().id.also { profiles[it] = Profile(null, pending.email, pending.provider, now()); byEmail[pending.email] = it }
            authCodes.remove(code)
            StubReply.json(buildJsonObject {
                put("data", buildJsonObject {
                    put("user", buildJsonObject { put("user_id", id); put("email", pending.email) })
                    put("tokens", signIn(accounts.account(id)!!, deviceOf(body)))
                })
            })
        }
        router.get("api/v1/auth/me", authenticated = true) { call ->
            val id = call.account!!.id
            val p = profiles.getValue(id)
            val premium = backend.isPremium(id)
            StubReply.json(buildJsonObject {
                put("data", buildJsonObject {
                    put("user_id", id); put("email", p.email); put("auth_provider", p.provider)
                    put("subscription_tier", if (premium) "premium" else "free"); put("created_at", p.createdAt); put("last_login", now())
                    put("account_number_last4", p.number?.takeLast(4)); put("session_type", "full")
                })
            })
        }
        router.post("api/v1/auth/web/session-token", authenticated = true) {
            StubReply.json(buildJsonObject { put("success", true); put("data", buildJsonObject { put("session_token", token("web_")) }) })
        }
        router.post("api/v1/auth/logout", authenticated = true) { call ->
            val all = runCatching { call.json()["logout_all_devices"]?.jsonPrimitive?.content == "true" }.getOrDefault(false)
            val own = bearer(call)
            sessions.filter { (t, s) -> t == own || (all && s.accountId == call.account!!.id) }.keys.forEach(::endSession)
            StubReply.json(buildJsonObject { put("success", true) })
        }
        router.post("api/v1/auth/delete-account", authenticated = true) { call ->
            val id = call.account!!.id
            sessions.filterValues { it.accountId == id }.keys.forEach(::endSession)
            profiles.remove(id)?.let { p -> p.number?.let(byNumber::remove); p.email?.let(byEmail::remove) }
            StubReply.json(buildJsonObject { put("success", true) })
        }
        router.post("api/v1/auth/device/code") {
            val deviceCode = token("dc_")
            val userCode = (1..8).map { "BCDFGHJKLMNPQRSTVWXZ"[random.nextInt(20)] }.joinToString("")
            deviceCodes[deviceCode] = DeviceCode(userCode)
            StubReply.json(buildJsonObject {
                put("data", buildJsonObject {
                    put("device_code", deviceCode); put("user_code", userCode)
                    put("verification_uri", "${backend.baseUrl}link"); put("verification_uri_complete", "${backend.baseUrl}link/#$userCode")
                })
            })
        }
        router.post("api/v1/auth/device/token") { call ->
            val deviceCode = call.json().string("device_code")
            val code = deviceCodes[deviceCode] ?: return@post StubReply.error(410, "EXPIRED_TOKEN", "Device code expired")
            if (code.denied) return@post StubReply.error(403, "ACCESS_DENIED", "The request was refused")
            val id = code.approvedFor
                ?: return@post StubReply.json(buildJsonObject { put("data", buildJsonObject { put("status", "pending"); put("interval", 1) }) })
            deviceCodes.remove(deviceCode)
            val deviceId = call.header("X-Device-Id") ?: token("dev_")
            val tokens = signIn(accounts.account(id)!!, Triple(deviceId, call.header("X-Device-Name").orEmpty(), call.header("X-Device-OS").orEmpty()))
            StubReply.json(buildJsonObject {
                put("data", buildJsonObject {
                    put("status", "ok"); put("token", tokens.string("token")); put("user_id", id)
                    put("device_id", deviceId); put("session_type", "full")
                })
            })
        }
        router.get("api/v1/devices", authenticated = true) { call ->
            val account = call.account!!
            val own = sessions[bearer(call)]?.deviceId
            StubReply.json(buildJsonObject {
                put("data", buildJsonObject {
                    put("devices", buildJsonArray { account.devices.values.forEach { add(deviceJson(it, own)) } })
                    put("meta", buildJsonObject { put("limit", deviceLimit); put("family_pooled", false) })
                })
            })
        }
        router.route("PATCH", "api/v1/devices/{id}", authenticated = true) { call ->
            val account = call.account!!
            val device = account.devices[call.params.getValue("id")]
                ?: return@route StubReply.error(404, "DEVICE_NOT_FOUND", "No such device")
            val renamed = device.copy(name = call.json().string("device_name")!!)
            account.devices[device.id] = renamed
            StubReply.json(buildJsonObject { put("data", deviceJson(renamed, sessions[bearer(call)]?.deviceId)) })
        }
        router.route("DELETE", "api/v1/devices/{id}", authenticated = true) { call ->
            val id = call.params.getValue("id")
            if (sessions[bearer(call)]?.deviceId == id) return@route StubReply.error(400, "INVALID_TARGET", "Cannot revoke this device")
            if (!revokeDevice(call.account!!.id, id)) return@route StubReply.error(404, "DEVICE_NOT_FOUND", "No such device")
            StubReply(204)
        }
        router.post("api/v1/devices/limit-cleanup") { call ->
            val body = call.json()
            val id = cleanupTokens.remove(body.string("cleanup_token"))
                ?: return@post StubReply.error(401, "EXPIRED_TOKEN", "Clean-up token expired")
            revokeDevice(id, body.string("delete_device_id")!!)
            StubReply.json(buildJsonObject { put("data", buildJsonObject { put("ok", true) }) })
        }
        router.post("api/v1/devices/install-codes", authenticated = true) { call ->
            val ttl = runCatching { call.json()["ttl_seconds"]?.jsonPrimitive?.content?.toLong() }.getOrNull() ?: 600L
            val code = (1..6).map { '0' + random.nextInt(10) }.joinToString("")
            val created = InstallCode(token("ic_"), call.account!!.id, Instant.now().plusSeconds(ttl), Instant.now())
            installCodes[code] = created
            StubReply.json(buildJsonObject {
                put("data", buildJsonObject {
                    put("id", created.id); put("code", code); put("qr_payload", "https://pairing.example/d/$code")
                    put("expires_at", created.expiresAt.toString())
                })
            }, status = 201)
        }
        router.get("api/v1/devices/install-codes", authenticated = true) { call ->
            StubReply.json(buildJsonObject {
                put("data", buildJsonArray {
                    installCodes.filter { (_, c) -> c.accountId == call.account!!.id && c.expiresAt > Instant.now() }.forEach { (code, c) ->
                        add(buildJsonObject {
                            put("id", c.id); put("qr_payload", "https://pairing.example/d/$code")
                            put("expires_at", c.expiresAt.toString()); put("created_at", c.createdAt.toString())
                        })
                    }
                })
            })
        }
        router.route("DELETE", "api/v1/devices/install-codes/{id}", authenticated = true) { call ->
            val removed = installCodes.entries.removeIf { (_, c) -> c.id == call.params["id"] && c.accountId == call.account!!.id }
            if (removed) StubReply(204) else StubReply.error(404, "NOT_FOUND", "No such install code")
        }
        router.post("api/v1/devices/install-codes/redeem") { call ->
            val body = call.json()
            val code = installCodes.remove(body.string("code"))?.takeIf { it.expiresAt > Instant.now() }
                ?: return@post StubReply.error(410, "EXPIRED_TOKEN", "Install code expired")
            val deviceId = body.string("device_id")!!
            val tokens = signIn(accounts.account(code.accountId)!!, Triple(deviceId, body.string("device_name").orEmpty(), body.string("device_os").orEmpty()))
            StubReply.json(buildJsonObject {
                put("data", buildJsonObject {
                    put("token", tokens.string("token")); put("device_id", deviceId); put("owner_user_id", code.accountId)
                    put("user_id", code.accountId); put("session_type", "full")
                })
            })
        }
    }

    /**
     * Issues a session for [device] on [account]. A device beyond [deviceLimit] is still signed in,
     * and the answer carries the limit with a one-time clean-up token and the other devices.
     */
    private fun signIn(account: StubAccount, device: Triple<String, String, String>): JsonObject {
        val (id, name, os) = device
        val isNew = !account.devices.containsKey(id)
        account.devices[id] = StubDevice(id, name, os, "", System.currentTimeMillis())
        firstSeen.putIfAbsent(id, now())
        val token = accounts.issueToken(account)
        sessions[token] = Session(account.id, id)
        return buildJsonObject {
            put("token", token); put("user_id", account.id); put("device_id", id)
            if (isNew && account.devices.size > deviceLimit) put("device_limit", buildJsonObject {
                put("current", account.devices.size); put("max", deviceLimit)
                put("cleanup_token", token("cu_").also { cleanupTokens[it] = account.id })
                put("devices", buildJsonArray { account.devices.values.filter { it.id != id }.forEach { add(deviceJson(it, null)) } })
            })
        }
    }

    private fun revokeDevice(accountId: Long, deviceId: String): Boolean {
        sessions.filterValues { it.accountId == accountId && it.deviceId == deviceId }.keys.forEach(::endSession)
        return accounts.account(accountId)?.devices?.remove(deviceId) != null
    }

    private fun endSession(token: String) {
        sessions.remove(token)
        accounts.revoke(token)
    }

    private fun accountAnswer(number: String, tokens: JsonObject) = buildJsonObject {
        put("success", true)
        put("data", buildJsonObject {
            put("account_number", number)
            put("user", buildJsonObject { put("user_id", tokens.getValue("user_id")) })
            put("tokens", tokens)
        })
    }

    private fun deviceJson(d: StubDevice, own: String?) = buildJsonObject {
        put("device_id", d.id); put("device_name", d.name); put("device_os", d.os); put("status", "active")
        put("first_seen_at", firstSeen[d.id]); put("last_seen_at", Instant.ofEpochMilli(d.lastSeenMillis).toString())
        put("is_current", d.id == own)
    }

    private fun deviceOf(body: JsonObject): Triple<String, String, String> {
        val info = body["device_info"]?.jsonObject ?: return Triple(token("dev_"), "", "")
        return Triple(info.string("id")!!, info.string("name").orEmpty(), info.string("platform").orEmpty())
    }

    private fun bearer(call: StubCall) = call.header("Authorization")?.removePrefix("Bearer ")

    private fun JsonObject.string(key: String): String? = this[key]?.jsonPrimitive?.content

    private fun token(prefix: String) = prefix + (1..24).map { "abcdefghijklmnopqrstuvwxyz0123456789"[random.nextInt(36)] }.joinToString("")

    private fun s256(verifier: String): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))

    private fun now() = Instant.now().toString()
}
