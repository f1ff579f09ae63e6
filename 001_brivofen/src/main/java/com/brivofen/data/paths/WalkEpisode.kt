package com.brivofen.data.paths

import com.brivofen.data.server.ConnectOutcome
import com.brivofen.data.server.ConnectProof
import com.brivofen.data.server.OfflineNode
import com.brivofen.data.server.SkipReason
import com.brivofen.data.workingset.DocumentOrder
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Accumulates the legs of one walk episode and turns them into a
 * [PathReportRequest]. Leg timing runs from the last [beginLeg] (or from
 * construction) to [completeLeg]; skipped legs carry no timing.
 */
class WalkEpisode(
    private val countryKey: String,
    private val order: DocumentOrder?,
    private val offlineNodes: Map<String, OfflineNode>,
    private val elapsedMs: () -> Long,
    val episodeId: String = Uuid.random().toString(),
) {
    private val legs = MutableStateFlow<List<PathReportLeg>>(emptyList())
    /**
     * With no beginLeg call, the first leg is timed from construction.
     */
    private val startedAtMs = elapsedMs()
    private val legStartedAtMs = MutableStateFlow(startedAtMs)
    private val connectedServerId = MutableStateFlow<String?>(null)

    /** A new leg starts now; pairs with its [completeLeg]. */
    fun beginLeg() {
        legStartedAtMs.value = elapsedMs()
    }

    /** A leg the platform walk reports an outcome for. */
    fun completeLeg(
        serverId: String,
        protocol: String,
        outcome: ConnectOutcome,
        proof: ConnectProof? = null,
    ) {
        // Only a CONNECTED leg sets this, and a later one overwrites it. Skipped and failed legs
        // leave it unchanged.
        if (outcome == ConnectOutcome.CONNECTED) connectedServerId.value = serverId
        // completeLeg does not reset the start. Without a beginLeg in between, the next leg's
        // timing also covers this one. Example: beginLeg at 100 and complete at 350 give 250.
        val tookMs = elapsedMs() - legStartedAtMs.value
        // Position is read from the list being appended to, so positions stay 0, 1, 2… and match
        // list indexes even when appends race.
        legs.update { current ->
            current + PathReportLeg(
                position = current.size,
                serverId = serverId,
                protocol = protocol,
                outcome = outcome.wire,
                proof = proof?.wire,
                rank = rankOf(serverId),
                elapsedMs = tookMs,
            )
        }
    }

    /** A leg skipped without a connect attempt. */
    fun skipLeg(serverId: String, protocol: String, reason: SkipReason) {
        legs.update { current ->
            current + PathReportLeg(
                position = current.size,
                serverId = serverId,
                protocol = protocol,
                outcome = ConnectOutcome.SKIPPED.wire,
                skipReason = reason.wire,
                rank = rankOf(serverId),
            )
        }
    }

    /**
     * Building does not clear legs. Calling it again repeats them and gives a larger elapsedMs.
     */
    fun build(
        outcome: ConnectOutcome,
        proof: ConnectProof? = null,
    ): PathReportRequest {
        // The first leg may be a skipped one. headRank is null when there are no legs
        // or that server has no offline rank.
        val plan = legs.value
        return PathReportRequest(
            episodeId = episodeId,
            snapshotId = order?.snapshotId,
            orderRev = order?.orderRev,
            country = countryKey,
            headRank = plan.firstOrNull()?.rank,
            execRank = connectedServerId.value?.let { rankOf(it) },
            outcome = outcome.wire,
            proof = proof?.wire,
            elapsedMs = elapsedMs() - startedAtMs,
            plan = plan,
        )
    }

    /** Rank of the server in the offline snapshot, if known. */
    private fun rankOf(serverId: String): Int? = offlineNodes[serverId]?.rank
}
