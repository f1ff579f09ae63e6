package com.brivofen.data.realdelay

import kotlinx.coroutines.delay

/**
 * The HTTP measurement sequence that turns a probe result into a [RealDelayOutcome].
 *
 * Sequence: probe the primary URL with the first-request budget; on a quick transport-class
 * failure or a **relayed non-success status**, fall back to the secondary URL; a success on either
 * records the first-request time, then a warm request 100 ms later times again — `delay`
 * is the minimum of the two. A non-success on both URLs is [RealDelayOutcome.NonSuccess]; a
 * relayed 2xx is the delay; every other traffic-class failure is [RealDelayOutcome.Failed]; an
 * engine-side failure is [RealDelayOutcome.Inconclusive].
 *
 * The two generate-204 endpoints answer 204; any 2xx counts as a success here.
 */
class RealDelayMeasurer {

    /** The first-request and warm-request time budgets. */
    data class Timeouts(val firstMs: Long, val warmMs: Long) {
        companion object {
            val DEFAULT = Timeouts(firstMs = 5_000L, warmMs = 3_000L)

            val XDRIVE = Timeouts(firstMs = 12_000L, warmMs = 8_000L)
        }
    }

    /**
     * Measure the real delay of traffic relayed through [session].
     */
    suspend fun measure(
        session: ProxiedHttpSession,
        timeouts: Timeouts = Timeouts.DEFAULT,
    ): RealDelayOutcome {
        var probe = session.get(PRIMARY_URL, timeouts.firstMs)
        var url = PRIMARY_URL
        var usedFallback = false

        when (val answer = classify(probe)) {
            is Answer.Ok -> Unit
            is Answer.Done -> return answer.outcome
            Answer.TryElsewhere -> {
                // Keeps the primary probe, since probe now holds the secondary's.
                val first = probe
                probe = session.get(SECONDARY_URL, timeouts.firstMs)
                url = SECONDARY_URL
                usedFallback = true
                // Taken from the primary probe before it is overwritten; null when the primary
                // failed at the transport, so only a relayed status can override the fallback's
                // failure.
                val relayedStatus = (first as? HttpProbe.Status)?.code
                // The secondary gets one try only; no path returns to the primary.
                when (val fallback = classify(probe)) {
                    is Answer.Ok -> Unit
                    is Answer.Done ->
                        return (fallback.outcome as? RealDelayOutcome.Failed)
                            ?.let { nodeFailure(relayedStatus, it.kind) }
                            ?: fallback.outcome
                    Answer.TryElsewhere ->
                        return when (probe) {
                            // Both endpoints answered with a non-success status.
                            is HttpProbe.Status -> RealDelayOutcome.NonSuccess(probe.code)
                            // The fallback failed at the transport: the first endpoint's relayed
                            // status, if any, is reported instead.
                            else -> nodeFailure(relayedStatus, FailureKind.TRANSPORT)
                        }
                }
            }
        }

        // This is the time of whichever endpoint succeeded, the secondary's after a fallback.
        val firstMs = probe.elapsedMs
        delay(WARM_REQUEST_GAP_MS)
        // The warm request goes to the endpoint that succeeded, with the shorter warm budget.
        val warmProbe = session.get(url, timeouts.warmMs)
        // A failed or non-success warm request never fails the measurement; it only loses its
        // chance to lower the delay. E.g. first 340 ms and warm 120 ms gives 120; a warm error
        // gives 340.
        val delayMs =
            if (warmProbe is HttpProbe.Status && warmProbe.code.isSuccess()) {
                minOf(firstMs, warmProbe.elapsedMs)
            } else {
                firstMs
            }
        return RealDelayOutcome.Measured(warmMs = delayMs, coldMs = firstMs, usedFallback = usedFallback)
    }

    /** A status relayed by the first endpoint takes precedence over the failure kind. */
    private fun nodeFailure(
        relayedStatus: Int?,
        kind: FailureKind,
    ): RealDelayOutcome =
        relayedStatus?.let { RealDelayOutcome.NonSuccess(it) } ?: RealDelayOutcome.Failed(kind)

    /** One step of the sequence: usable (success), terminal (the answer), or try the next URL. */
    private sealed interface Answer {
        /** The relayed status is a success. */
        data object Ok : Answer

        /** A failure worth one try against the second service. */
        data object TryElsewhere : Answer

        /** The measurement's answer for this probe. */
        data class Done(val outcome: RealDelayOutcome) : Answer
    }

    private fun classify(probe: HttpProbe): Answer =
        when (probe) {
            is HttpProbe.Status ->
                when {
                    probe.code.isSuccess() -> Answer.Ok
                    // A 407 is treated as an engine-start condition rather than a verdict on the node.
                    probe.code == HTTP_PROXY_AUTH_REQUIRED ->
                        Answer.Done(RealDelayOutcome.Inconclusive(InconclusiveReason.ENGINE_START))
                    else -> Answer.TryElsewhere
                }
            is HttpProbe.Error -> classifyError(probe)
        }

    /**
     * Proxy-level kinds are decided before any elapsed-time check, so they are Inconclusive
     * however long they took.
     */
    private fun classifyError(probe: HttpProbe.Error): Answer {
        // Failures at the local proxy itself are engine conditions, not verdicts on the node.
        when (probe.kind) {
            TransportKind.PROXY_UNREACHABLE ->
                return Answer.Done(RealDelayOutcome.Inconclusive(InconclusiveReason.ENGINE_LOST))
            TransportKind.PROXY_AUTH_REJECTED ->
                return Answer.Done(RealDelayOutcome.Inconclusive(InconclusiveReason.ENGINE_START))
            else -> Unit
        }
        // Order matters: a failure under 20 ms is Inconclusive even if it is a timeout, and a
        // timeout is Failed before the 1.5 s floor is checked, so a timeout is never retried
        // elsewhere.
        return when {
            // Under 20 ms the answer came from the local listener, not from a remote host.
            probe.elapsedMs < LOCAL_RESPONSE_FLOOR_MS ->
                Answer.Done(RealDelayOutcome.Inconclusive(InconclusiveReason.ENGINE_START))
            probe.kind == TransportKind.TIMEOUT -> Answer.Done(RealDelayOutcome.Failed(FailureKind.TIMEOUT))
            // A quick transport failure gets one try against the other service.
            probe.elapsedMs < UNREACHABILITY_FLOOR_MS -> Answer.TryElsewhere
            else -> Answer.Done(RealDelayOutcome.Failed(FailureKind.TRANSPORT))
        }
    }

    private companion object {
        const val HTTP_PROXY_AUTH_REQUIRED = 407

        /** The primary real-delay endpoint. */
        private const val PRIMARY_URL = "https://www.gstatic.com/generate_204"

        /** The second generate-204 service for the one-fallback rule. */
        private const val SECONDARY_URL = "https://www.google.com/generate_204"

        /** The pause between the first and the warm request. */
        private const val WARM_REQUEST_GAP_MS = 100L

        /** Below this, the local listener answered. */
        private const val LOCAL_RESPONSE_FLOOR_MS = 20L

        /** Transport failures faster than this are retried against the other service. */
        private const val UNREACHABILITY_FLOOR_MS = 1_500L

        /**
         * Inclusive on both ends, so 204 and 299 count as success.
         */
        val HTTP_SUCCESS = 200..299

        fun Int.isSuccess(): Boolean = this in HTTP_SUCCESS
    }
}
