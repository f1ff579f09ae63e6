// Stand-in for the probe targets real-delay measures through the proxy core (the code's own are
// generate_204 services off this machine; the setting probeUrls points here): 204, no body.
package com.brivofen.stubs.backend

class ProbeRoutes : StubArea {
    override fun register(router: StubRouter, backend: StubBackend) {
        router.get("generate_204") { StubReply(204) }
    }
}
