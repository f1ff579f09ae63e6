// Stand-in for the backend's push registration (`PUT|DELETE api/v1/notifications/registration`):
// keeps one registration per account and device (X-Device-Id), as the client last sent it.
package com.brivofen.stubs.backend

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import java.util.concurrent.ConcurrentHashMap

class NotificationRoutes : StubArea {
    /** (account id, device id) → the registration body. */
    val registrations = ConcurrentHashMap<Pair<Long, String>, JsonObject>()

    override fun register(router: StubRouter, backend: StubBackend) {
        router.route("PUT", PATH, authenticated = true) { call ->
            val device = call.header("X-Device-Id")
                ?: return@route StubReply.error(426, "DEVICE_ID_REQUIRED", "X-Device-Id is required")
            val body = call.json()
            if (body["address"]?.jsonPrimitive?.content.isNullOrBlank()) {
                return@route StubReply.error(400, "VALIDATION_ERROR", "address is required")
            }
            val created = registrations.put(call.account!!.id to device, body) == null
            StubReply.json(buildJsonObject {
                put("success", true)
                putJsonObject("data") { put("result", if (created) "created" else "updated") }
            })
        }
        router.route("DELETE", PATH, authenticated = true) { call ->
            registrations.remove(call.account!!.id to call.header("X-Device-Id").orEmpty())
            StubReply(204)
        }
    }

    private companion object {
        const val PATH = "api/v1/notifications/registration"
    }
}
