// Stand-in for the API's health check and for the forwarder directory bucket (`endpoints.json`):
// the directory lists this stand-in's own TLS listener as the one forwarder.
package com.brivofen.stubs.backend

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class RoutingRoutes : StubArea {
    override fun register(router: StubRouter, backend: StubBackend) {
        router.get("api/health") { StubReply.json(buildJsonObject { put("status", "ok") }) }
        router.get("endpoints.json") { StubReply.json(JsonArray(listOfNotNull(backend.forwarderUrl).map(::JsonPrimitive))) }
    }
}
