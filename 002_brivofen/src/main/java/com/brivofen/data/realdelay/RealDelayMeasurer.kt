package com.brivofen.data.realdelay

import kotlinx.coroutines.delay

/**
 * Measures real delay through a proxied HTTP session.
 *
 * One measurement probes `PROBE_URLS` in order, STOPPING AT THE FIRST ANSWER that decides the
 * outcome: request 2 goes to the SAME URL as request 1's success, never to another URL.
 * A non-success answer is only a fallback TRIGGER for the next URL.
 */
class RealDelayMeasurer(
  /** The probe URLs in order; the code's own are [RealDelayPolicy.PROBE_URLS]. */
  private val probeUrls: List<String> = RealDelayPolicy.PROBE_URLS,
) {

  /** Timeouts for the first request and for the warm (second) request. */
  data class Timeouts(val firstMs: Long, val warmMs: Long) {
    companion object {
      val DEFAULT = Timeouts(RealDelayPolicy.REQUEST1_TIMEOUT_MS, RealDelayPolicy.REQUEST2_TIMEOUT_MS)
      val XDRIVE = Timeouts(RealDelayPolicy.XDRIVE_REQUEST1_TIMEOUT_MS, RealDelayPolicy.XDRIVE_REQUEST2_TIMEOUT_MS)
    }
  }

  suspend fun measure(session: ProxiedHttpSession, timeouts: Timeouts = Timeouts.DEFAULT): RealDelayOutcome {
    // Stays false only if every URL timed out at the transport level. A single non-timeout answer,
    // including a non-2xx status other than 407, turns the final failure into TRANSPORT.
    var sawNonTimeoutTransport = false
    probeUrls.forEachIndexed { urlIndex, url ->
      val first = session.get(url, timeouts.firstMs)
      when (val classified = classify(first)) {
        // The warm request reuses the URL that just succeeded. usedFallback is true when that URL
        // is not the first in PROBE_URLS.
        Answer.Ok -> return warm(session, url, first.elapsedMs, usedFallback = urlIndex > 0, timeouts = timeouts)
        is Answer.Done -> return classified.outcome
        // Advance to the next URL; any answer other than a transport TIMEOUT makes the final
        // failure TRANSPORT-classified.
        Answer.TryElsewhere -> {
          if (!(first is HttpProbe.Error && first.kind == TransportKind.TIMEOUT)) sawNonTimeoutTransport = true
        }
      }
    }
    // Every URL failed: TRANSPORT if any answer was not a timeout, otherwise TIMEOUT.
    return RealDelayOutcome.Failed(if (sawNonTimeoutTransport) FailureKind.TRANSPORT else FailureKind.TIMEOUT)
  }

  /** 100 ms gap, then a WARM head to the same URL; if the warm request succeeds, the delay is min(h1, h2). */
  private suspend fun warm(session: ProxiedHttpSession, url: String, firstMs: Int, usedFallback: Boolean, timeouts: Timeouts): RealDelayOutcome.Measured {
    delay(RealDelayPolicy.INTER_REQUEST_GAP_MS)
    val second = session.get(url, timeouts.warmMs)
    // A warm request that fails or returns non-2xx keeps the first time. Example: h1=340, h2=120
    // gives 120; h1=340 with h2 timing out gives 340.
    val warmMs = if (second is HttpProbe.Status && second.code.isSuccess()) minOf(firstMs, second.elapsedMs) else firstMs
    return RealDelayOutcome.Measured(warmMs, firstMs, usedFallback)
  }

  private fun classify(probe: HttpProbe): Answer = when (probe) {
    is HttpProbe.Status -> when {
      probe.code.isSuccess() -> Answer.Ok // 2xx
      // 407 means the engine answered but rejected the proxy auth: ENGINE_START.
      probe.code == HTTP_PROXY_AUTH_REQUIRED -> Answer.Done(RealDelayOutcome.Inconclusive(InconclusiveReason.ENGINE_START))
      // Any other status is treated as URL-specific: next URL.
      else -> Answer.TryElsewhere
    }
    is HttpProbe.Error -> classifyError(probe)
  }

  /** Engine-side transport errors end the measurement as inconclusive; any other error advances to the next URL. */
  private fun classifyError(probe: HttpProbe.Error): Answer = when {
    // An unreachable proxy ends the measurement at once as ENGINE_LOST, with no further URLs
    // tried.
    probe.kind == TransportKind.PROXY_UNREACHABLE -> Answer.Done(RealDelayOutcome.Inconclusive(InconclusiveReason.ENGINE_LOST))
    probe.kind == TransportKind.PROXY_AUTH_REJECTED -> Answer.Done(RealDelayOutcome.Inconclusive(InconclusiveReason.ENGINE_START))
    else -> Answer.TryElsewhere
  }

  /** Internal classification result; [TryElsewhere] advances to the next probe URL. */
  private sealed interface Answer {
    data object Ok : Answer
    data object TryElsewhere : Answer
    data class Done(val outcome: RealDelayOutcome) : Answer
  }

  private companion object {
    /** HTTP 407 Proxy Authentication Required. */
    const val HTTP_PROXY_AUTH_REQUIRED = 407

    /**
     * Shared by classify and warm, so both requests use the same success range.
     */
    val HTTP_SUCCESS = 200..299

    /** Success is any 2xx status. */
    fun Int.isSuccess(): Boolean = this in HTTP_SUCCESS
  }
}
