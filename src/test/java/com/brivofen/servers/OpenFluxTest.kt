package com.brivofen.servers

import com.brivofen.data.network.networkJson
import com.brivofen.data.openflux.OpenFluxChannelConfig
import com.brivofen.data.openflux.OpenFluxChannelResponse
import com.brivofen.data.openflux.OpenFluxEnsureRequest
import com.brivofen.data.openflux.OpenFluxLink
import com.brivofen.stubs.backend.StubBackend
import io.ktor.client.call.body
import java.util.Base64
import java.util.zip.Deflater
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** A channel is obtained from the backend; its config survives the `openflux://v1/` link form. */
class OpenFluxTest {
    @Test
    fun `a channel is obtained and its link decodes to the same config`() = runBlocking {
        StubBackend(tlsPort = null).use { backend ->
            signedInGraph(backend).use { graph ->
                val channel = graph.openFluxApi.ensureChannel(OpenFluxEnsureRequest("nl-ams-1"))
                    .body<OpenFluxChannelResponse>().data!!
                assertTrue(channel.isUsable)
                // A later read of the channel returns the same channel that was just ensured.
                assertEquals(channel, graph.openFluxApi.channel().body<OpenFluxChannelResponse>().data)

                val config = channel.config!!
                assertEquals(config, OpenFluxLink.decode(link(config)))
                // A config with no usable transport is not a channel.
                assertNull(OpenFluxLink.decode(link(config.copy(transports = emptyList()))))
            }
        }
    }

    /**
     * Serializes the config with networkJson and deflates it raw, with nowrap true so there is no
     * zlib header or checksum. It then base64url-encodes the result without padding and adds the
     * prefix.
     */
    private fun link(config: OpenFluxChannelConfig): String {
        val deflater = Deflater(Deflater.DEFAULT_COMPRESSION, true)
        deflater.setInput(networkJson.encodeToString(OpenFluxChannelConfig.serializer(), config).encodeToByteArray())
        deflater.finish()
        val out = ByteArray(4096)
        // One deflate call writes into a 4096-byte buffer, so the compressed config must fit in
        // that buffer.
        val n = deflater.deflate(out)
        deflater.end()
        // copyOf(n) keeps only the n bytes that deflate wrote.
        return "openflux://v1/" + Base64.getUrlEncoder().withoutPadding().encodeToString(out.copyOf(n))
    }
}
