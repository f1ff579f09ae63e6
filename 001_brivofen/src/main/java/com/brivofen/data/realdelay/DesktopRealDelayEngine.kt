package com.brivofen.data.realdelay

import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The desktop [RealDelayEngine]: runs the proxy core program at [corePath] as a child process
 * (`run -c <config>`) on the config a round built, keeps its pid in [RealDelayPolicy.PING_PID_FILE]
 * under [workDir], and counts the core as up once every HTTP inbound of the config accepts a
 * connection. The engine is busy while its core runs.
 */
class DesktopRealDelayEngine(
    private val corePath: String,
    private val workDir: File,
    private val log: (String) -> Unit = {},
) : RealDelayEngine, EngineActivity {

    @Volatile
    private var process: Process? = null

    private val pidFile get() = File(workDir, RealDelayPolicy.PING_PID_FILE)

    private val configFile get() = File(workDir, CONFIG_FILE)

    /** A desktop core has no per-socket protection: probes take the system's route. */
    override fun protectionRequired(): Boolean = false

    override suspend fun start(configJson: String, protectRequired: Boolean): EngineStart = withContext(Dispatchers.IO) {
        // A core left over from a round that never stopped would hold its ports.
        stopCore()
        configFile.writeText(configJson)
        val ports = Json.parseToJsonElement(configJson).jsonObject["inbounds"]?.jsonArray.orEmpty()
            .map { it.jsonObject }
            .filter { it["protocol"]?.jsonPrimitive?.content == "http" }
            .map { it["port"]!!.jsonPrimitive.int }
        // A port another program holds would pass the readiness check below in the core's place.
        if (!ports.all(::bindable)) {
            log("ping core did not start: a reserved port was taken")
            return@withContext EngineStart.PortInUse
        }
        val core = try {
            ProcessBuilder(corePath, "run", "-c", configFile.path).redirectErrorStream(true).start()
        } catch (e: java.io.IOException) {
            return@withContext classifyCoreStart(e.message.orEmpty(), log, "core program did not run")
        }
        process = core
        pidFile.writeText(core.pid().toString())
        // The core's output is drained so it never blocks; its text tells why a start failed.
        val output = StringBuffer()
        val reader = thread(isDaemon = true, name = "ping-core-output") {
            core.inputStream.bufferedReader().forEachLine { if (output.length < OUTPUT_LIMIT) output.append(it).append('\n') }
        }
        val started = TimeSource.Monotonic.markNow()
        while (started.elapsedNow() < RealDelayPolicy.PING_START_REPLY_TIMEOUT_MS.milliseconds) {
            if (!core.isAlive) {
                reader.join(OUTPUT_WAIT_MS)
                stopCore()
                return@withContext classifyCoreStart(output.toString(), log, "core exited with ${core.exitValue()}")
            }
            if (ports.all(::accepts)) return@withContext EngineStart.Ok
            delay(POLL_MS)
        }
        stopCore()
        classifyCoreStart(output.toString(), log, "inbounds not open in time")
    }

    override suspend fun stop(): EngineStop = withContext(Dispatchers.IO) {
        // A core that died during the round did not survive it.
        val survived = process?.isAlive == true
        stopCore()
        EngineStop(protectFailures = 0, coreSurvived = survived)
    }

    override fun release() {
        stopCore()
        configFile.delete()
    }

    override fun reserveLoopbackPorts(count: Int): List<Int> = reserveJvmLoopbackPorts(count)

    override fun newCredentials(): ProxyCredentials = newProxyCredentials()

    override fun isBusy(): Boolean = process?.isAlive == true

    /** Ends the core (politely, then forcibly) and drops its pid file. */
    private fun stopCore() {
        val core = process ?: return
        process = null
        core.destroy()
        if (!core.waitFor(RealDelayPolicy.PING_STOP_REPLY_TIMEOUT_MS, java.util.concurrent.TimeUnit.MILLISECONDS)) {
            core.destroyForcibly().waitFor()
        }
        pidFile.delete()
    }

    private fun bindable(port: Int): Boolean = runCatching {
        ServerSocket().use { it.bind(InetSocketAddress(RealDelayEngine.LOOPBACK_ADDRESS, port)) }
    }.isSuccess

    private fun accepts(port: Int): Boolean = runCatching {
        Socket().use { it.connect(InetSocketAddress(RealDelayEngine.LOOPBACK_ADDRESS, port), CONNECT_MS) }
    }.isSuccess

    private companion object {
        const val CONFIG_FILE = "xray-ping.json"
        const val OUTPUT_LIMIT = 16_384
        const val OUTPUT_WAIT_MS = 1_000L
        const val POLL_MS = 50L
        const val CONNECT_MS = 200
    }
}
