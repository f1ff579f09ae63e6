// Stand-in for the backend's IP lookup (`GET api/v1/ip`): answers the caller's address as this
// server sees it, with the country [countries] holds for it.
package com.brivofen.stubs.backend

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import java.util.concurrent.ConcurrentHashMap

class IpLookupRoutes : StubArea {
    /** Address → ISO country; an address not listed has no known country. */
    val countries = ConcurrentHashMap<String, String>()

    override fun register(router: StubRouter, backend: StubBackend) {
        router.get("api/v1/ip") { call ->
            val ip = call.exchange.remoteAddress.address.hostAddress
            StubReply.json(buildJsonObject {
                put("success", true)
                putJsonObject("data") { put("ip", ip); put("country_code", countries[ip] ?: "") }
            })
        }
    }
}
