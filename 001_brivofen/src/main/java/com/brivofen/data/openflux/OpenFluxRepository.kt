package com.brivofen.data.openflux

import com.brivofen.core.error.ErrorMapper
import com.brivofen.data.network.networkJson
import com.brivofen.data.storage.SecureStore
import com.brivofen.data.workingset.WorkingSetRepository
import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * OpenFlux node list and WebSocket channel access. The channel is reconciled
 * against the server on every request; the last good channel is cached in
 * secure storage, and the working-set document's `openflux` link serves as a
 * further offline fallback.
 */
class OpenFluxRepository(
    private val api: OpenFluxApi,
    private val secureStore: SecureStore,
    private val workingSetRepository: WorkingSetRepository,
    private val linkDecoder: ((String) -> OpenFluxChannelConfig?)?,
) {

    private val _nodes = MutableStateFlow<List<OpenFluxNode>>(emptyList())
    val nodes: StateFlow<List<OpenFluxNode>> = _nodes.asStateFlow()

    /**
     * Best-effort node-list refresh. A non-2xx answer or an undecodable body
     * reads as an empty list; a failed request leaves the list unchanged.
     */
    suspend fun refreshNodes() {
        val response = try {
            api.nodes()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            // A failed request keeps the previous list, whereas a non-2xx answer clears it.
            return
        }
        if (!response.status.isSuccess()) {
            _nodes.value = emptyList()
            return
        }
        // Decode defensively: a 2xx with an empty or non-JSON body reads as an empty list, not a crash.
        val list = try {
            response.body<OpenFluxNodesResponse>().data
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            emptyList()
        }
        // Nodes with a blank serverId are dropped.
        _nodes.value = list.filter { it.serverId.isNotBlank() }
    }

    /**
     * The node's channel, reconciled against the server within
     * [CHANNEL_BUDGET_MS]. A usable live channel is cached; otherwise the
     * cached channel, then the working-set channel is returned, and failing
     * both the live failure (or a timeout failure).
     */
    suspend fun channelFor(serverId: String): Result<OpenFluxChannel> {
        val live = withTimeoutOrNull(CHANNEL_BUDGET_MS) {
            ensureOnline(serverId)
        }
        // Only a successful live channel overwrites the cache. A timeout (null) or a failure keeps
        // the last good entry.
        live?.onSuccess { remember(it) }
        if (live != null && live.isSuccess) return live
        // Offline fallback: the per-node cache first, then the working-set document.
        return (cachedChannel(serverId) ?: workingSetChannel(serverId))?.let { Result.success(it) }
            ?: live
            ?: Result.failure(IllegalStateException("No WebSocket channel for $serverId"))
    }

    /**
     * Reads the held channel; a channel held for another node is released
     * before the target is ensured. Fails when the resulting channel is
     * missing or not usable.
     */
    private suspend fun ensureOnline(serverId: String): Result<OpenFluxChannel> = try {
        val current = readChannel(api.channel())
        val live = when {
            current != null && current.serverId == serverId -> current
            else -> {
                // The channel held for another node is released before the target is ensured. If
                // the release fails, it throws, and the error surfaces as a failed Result.
                if (current != null) api.release()
                readChannel(api.ensureChannel(OpenFluxEnsureRequest(serverId)))
            }
        }
        check(live != null && live.isUsable) { "WebSocket channel on ${serverId} is not usable" }
        Result.success(live)
    } catch (e: CancellationException) {
        // Cancellation must be rethrown: swallowing it here would turn the timeout in channelFor
        // into a failed Result instead of null, and would keep a cancelled caller running.
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }

    /**
     * Server id of the held channel: the cached channel's, else the one named
     * by the working-set document.
     */
    fun heldServerId(): String? {
        // Unlike cachedChannel, usability is not checked here. A blank cached id falls through to
        // the working-set document.
        runCatching {
            secureStore.getString(CACHE_KEY)?.let { networkJson.decodeFromString(OpenFluxChannel.serializer(), it) }
        }.getOrNull()?.serverId?.takeIf { it.isNotBlank() }?.let { return it }
        return (workingSetRepository.documentNow()?.openflux as? JsonObject)?.string("server_id")
    }

    private fun remember(channel: OpenFluxChannel) {
        runCatching {
            secureStore.putString(CACHE_KEY, networkJson.encodeToString(OpenFluxChannel.serializer(), channel))
        }
    }

    /**
     * The cache holds one channel for any node. An entry for another node, or an unusable one,
     * yields null.
     */
    private fun cachedChannel(serverId: String): OpenFluxChannel? = runCatching {
        secureStore.getString(CACHE_KEY)?.let { networkJson.decodeFromString(OpenFluxChannel.serializer(), it) }
    }.getOrNull()?.takeIf { it.serverId == serverId && it.isUsable }

    /**
     * Channel rebuilt from the working-set document's active `openflux` link
     * for [serverId]; null when the link is missing, inactive, names another
     * node, can't be decoded or yields an unusable channel.
     */
    private fun workingSetChannel(serverId: String): OpenFluxChannel? {
        val section = workingSetRepository.documentNow()?.openflux as? JsonObject ?: return null
        val link = section.string("link")?.takeIf {
            section.string("server_id") == serverId && section.string("status") == "active"
        } ?: return null
        // With no decoder, or when decoding throws, there is no working-set channel.
        val config = runCatching { linkDecoder?.invoke(link) }.getOrNull() ?: return null
        return OpenFluxChannel(
            serverId = serverId,
            status = "active",
            link = link,
            config = config,
        ).takeIf { it.isUsable }
    }

    /** 404 with OPENFLUX_CHANNEL_NOT_FOUND means no channel is held. */
    private suspend fun readChannel(response: HttpResponse): OpenFluxChannel? {
        if (response.status.isSuccess()) return response.body<OpenFluxChannelResponse>().data
        val body = response.bodyAsText()
        // Only a 404 carrying this code means "none held". Any other 404 throws like other errors.
        if (response.status.value == HTTP_NOT_FOUND && body.contains(CODE_CHANNEL_NOT_FOUND)) return null
        throw ErrorMapper.fromApiResponse(response.status.value, body, response.headers["Retry-After"])
    }

    private fun JsonObject.string(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private companion object {
        const val HTTP_NOT_FOUND = 404

        /** Upper bound for reconciling the channel before falling back offline. */
        const val CHANNEL_BUDGET_MS = 9_000L

        const val CODE_CHANNEL_NOT_FOUND = "OPENFLUX_CHANNEL_NOT_FOUND"

        /** Single cache entry, whatever the node. */
        const val CACHE_KEY = "openflux_channel_v1"
    }
}
