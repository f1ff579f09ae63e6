/*
 * Tests the real-delay engine with scripted core programs. It checks that start fails with
 * PortInUse when the inbound port is already bound, and that a free port starts the core, writes a
 * pid file and stops cleanly. A core that exits at once makes each round in RealDelayRoundRunner
 * fail with ENGINE_START; after three such rounds ModeGovernor gives up and switches to
 * TCP_FALLBACK until reset. The last test probes through the running core and checks that after an
 * answered proxy challenge a later silent host is reported as TIMEOUT.
 */
package com.brivofen.realdelay

import com.brivofen.StartSettings
import com.brivofen.data.realdelay.EngineStart
import com.brivofen.data.realdelay.EngineStop
import com.brivofen.data.realdelay.HttpProbe
import com.brivofen.data.realdelay.InconclusiveReason
import com.brivofen.data.realdelay.ModeGovernor
import com.brivofen.data.realdelay.OkHttpProxiedHttpFactory
import com.brivofen.data.realdelay.PingDisplayMode
import com.brivofen.data.realdelay.RealDelayKey
import com.brivofen.data.realdelay.RealDelayMeasurer
import com.brivofen.data.realdelay.RealDelayOutcome
import com.brivofen.data.realdelay.RealDelayPolicy
import com.brivofen.data.realdelay.RealDelayRoundRunner
import com.brivofen.data.realdelay.RoundItem
import com.brivofen.data.realdelay.TransportKind
import com.brivofen.data.server.ConcreteProtocol
import com.brivofen.stubs.backend.StubBackend
import com.brivofen.testGraph
import com.brivofen.vpn.DialParams
import com.brivofen.vpn.RealDelayConfig
import com.brivofen.vpn.XrayParams
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.TimeSource
import kotlinx.coroutines.runBlocking

/** The engine's start failures (a taken port, a core that exits at once) and how a probe through it is classed. */
class RealDelayEngineTest {
    /**
     * One Xray dial shared by all tests; the engine only needs a config it can build, and no real
     * server is reached.
     */
    private val params = DialParams.Xray(
        XrayParams("127.0.0.1", 443, "6f1c3e2a-0000-4000-8000-000000000001", "pk", "0a1b", "a.test", host = "a.test"),
    )

    @Test
    fun `a taken inbound port reads as port in use, a free one starts the core until it is stopped`() = runBlocking {
        testGraph(StartSettings(coreProgram = coreStandInLauncher())).use { graph ->
            val engine = graph.realDelayEngine
            val credentials = engine.newCredentials()
            // Each config holds a single item on the given inbound port with the engine's new
            // credentials.
            fun config(port: Int) = RealDelayConfig.build(listOf(RealDelayConfig.Item(0, params, port)), credentials.user, credentials.pass)
            // The socket holds the port for the whole start call, so the core's inbound cannot
            // bind it.
            ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { taken ->
                assertEquals(EngineStart.PortInUse, engine.start(config(taken.localPort), protectRequired = false))
            }
            // A failed start leaves the engine idle and ready to start again.
            assertFalse(engine.isBusy())

            // reserveLoopbackPorts supplies a port that is expected to be free.
            assertEquals(EngineStart.Ok, engine.start(config(engine.reserveLoopbackPorts(1).single()), protectRequired = false))
            // The pid file lives in the graph's data directory and is expected only while the core
            // runs.
            val pidFile = File(graph.dataDir, RealDelayPolicy.PING_PID_FILE)
            assertTrue(engine.isBusy() && pidFile.exists())
            // Here coreSurvived is true and protectFailures is 0.
            assertEquals(EngineStop(protectFailures = 0, coreSurvived = true), engine.stop())
            assertFalse(engine.isBusy() || pidFile.exists())
        }
    }

    @Test
    fun `a core that exits at once fails the round as an engine failure, and three of them give up on the engine`() = runBlocking {
        // This script writes one line to stderr and exits with code 23 at once, so every start
        // fails.
        val core = launcher("echo 'Failed to start: main: failed to load config files' >&2; exit 23")
        testGraph(StartSettings(coreProgram = core)).use { graph ->
            val runner = RealDelayRoundRunner(
                graph.realDelayEngine, OkHttpProxiedHttpFactory(), RealDelayMeasurer(), TimeSource.Monotonic, log = {},
            )
            val items = listOf("nl-ams-1", "fi-hel-1").map { RoundItem(RealDelayKey(it, ConcreteProtocol.XRAY), params) }
            val governor = ModeGovernor(TimeSource.Monotonic, log = {})
            // Each of the three rounds fails; the governor is checked before each round so it
            // cannot give up early.
            repeat(3) {
                assertFalse(governor.engineExhausted)
                val report = runner.run(items)
                assertTrue(report.engineFailure)
                // Every item in the round is Inconclusive with ENGINE_START; none is counted as a
                // server failure.
                assertEquals(
                    items.map { RealDelayOutcome.Inconclusive(InconclusiveReason.ENGINE_START) },
                    items.map { report.outcomes[it.key] },
                )
                governor.onRound(report)
            }
            assertTrue(governor.engineExhausted)
            assertEquals(PingDisplayMode.TCP_FALLBACK, governor.mode.value)
            // After three failed rounds, reset returns 1 and puts the mode back to REAL.
            assertEquals(1, governor.reset())
            assertEquals(PingDisplayMode.REAL, governor.mode.value)
        }
    }

    @Test
    fun `a proxy challenge answered with the credentials does not turn a later timeout into a rejection`() = runBlocking<Unit> {
        testGraph(StartSettings(coreProgram = coreStandInLauncher())).use { graph ->
            val engine = graph.realDelayEngine
            val credentials = engine.newCredentials()
            val port = engine.reserveLoopbackPorts(1).single()
            val config = RealDelayConfig.build(listOf(RealDelayConfig.Item(0, params, port)), credentials.user, credentials.pass)
            assertEquals(EngineStart.Ok, engine.start(config, protectRequired = false))
            StubBackend(tlsPort = null).use { backend ->
                ServerSocket(0, 8, InetAddress.getLoopbackAddress()).use { silent ->
                    OkHttpProxiedHttpFactory().open(port, credentials).use { session ->
                        // The plain-http probe is challenged first, then passes with the credentials.
                        assertEquals(204, (session.get(backend.baseUrl + "generate_204", 5_000) as HttpProbe.Status).code)
                        val late = session.get("http://127.0.0.1:${silent.localPort}/", 1_000)
                        // The silent host gives TIMEOUT and not a rejection, even though a
                        // challenge was seen earlier in the session.
                        assertEquals(TransportKind.TIMEOUT, (late as HttpProbe.Error).kind)
                    }
                }
            }
            engine.stop()
        }
    }
}
