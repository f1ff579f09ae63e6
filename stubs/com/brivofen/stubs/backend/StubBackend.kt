// Stand-in for the backend API, and on its TLS listener for an API forwarder: HTTP servers on
// loopback answering from in-memory state. Each area of the API joins [StubBackend.AREAS].
package com.brivofen.stubs.backend

import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class StubBackend(
    port: Int = 0,
    /** Port of the forwarder (HTTPS) listener; null runs none. */
    tlsPort: Int? = 0,
    /** Where the self-signed key and the trust store holding its certificate are kept. */
    tlsDir: File = Files.createTempDirectory("stub-tls").toFile(),
) : AutoCloseable {
    val accounts = StubAccounts()
    val router = StubRouter(accounts)
    val areas: List<StubArea> = AREAS.map { it() }
    private val executor = Executors.newCachedThreadPool()
    private val http = HttpServer.create(InetSocketAddress(LOOPBACK, port), 0)
    private val tls: HttpsServer? = tlsPort?.let { HttpsServer.create(InetSocketAddress(LOOPBACK, it), 0) }

    /** Trust store for clients of the forwarder listener (password [PASSWORD]). */
    val trustStore = File(tlsDir, "stub-trust.p12")

    init {
        areas.forEach { it.register(router, this) }
        tls?.httpsConfigurator = HttpsConfigurator(tlsContext(tlsDir))
        listOfNotNull(http, tls).forEach {
            it.createContext("/") { exchange -> router.handle(exchange) }
            it.executor = executor
            it.start()
        }
    }

    val baseUrl: String get() = "http://127.0.0.1:${http.address.port}/"

    val forwarderUrl: String? get() = tls?.let { "https://localhost:${it.address.port}" }

    inline fun <reified T : StubArea> area(): T = areas.filterIsInstance<T>().single()

    /**
     * The one rule for premium, which every endpoint that gates on it asks: the premium mark
     * (tests), a paid invoice within its period, an entitled Google Play or App Store verdict, or
     * a running trial.
     */
    fun isPremium(accountId: Long): Boolean =
        accountId in area<ServerRoutes>().premiumAccounts || area<BillingRoutes>().isPaid(accountId) ||
            area<GooglePlayRoutes>().isEntitled(accountId) || area<AppStoreRoutes>().isEntitled(accountId) ||
            area<TrialRoutes>().running(accountId) != null

    /** Serves [path] on the TLS listener with its own [handler] (the S3 bridge's bucket stand-in). */
    fun serveTls(path: String, handler: HttpHandler) {
        checkNotNull(tls) { "no TLS listener" }.createContext(path, handler)
    }

    /** Makes this process's TLS clients trust the forwarder listener; call before they are built. */
    fun trustInThisProcess() {
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
    }

    override fun close() {
        listOfNotNull(http, tls).forEach { it.stop(0) }
        executor.shutdownNow()
    }

    private fun tlsContext(dir: File): SSLContext {
        val keyFile = File(dir, "stub-tls.p12")
        if (!keyFile.exists()) {
            dir.mkdirs()
            val keytool = ProcessBuilder(
                File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", ALIAS,
                "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "3650", "-storetype", "PKCS12",
                "-keystore", keyFile.path, "-storepass", PASSWORD,
            ).redirectErrorStream(true).start()
            val output = keytool.inputStream.readBytes().decodeToString()
            check(keytool.waitFor() == 0) { "keytool failed: $output" }
        }
        val keys = KeyStore.getInstance("PKCS12").apply { keyFile.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        val trust = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry(ALIAS, keys.getCertificate(ALIAS)) }
        trustStore.outputStream().use { trust.store(it, PASSWORD.toCharArray()) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, PASSWORD.toCharArray()) }.keyManagers
        return SSLContext.getInstance("TLS").apply { init(managers, null, null) }
    }

    companion object {
        /** Every area's endpoints; a new area adds its constructor here. */
        val AREAS: List<() -> StubArea> = listOf(
            ::RoutingRoutes,
            ::PathReportRoutes,
            { ServerRoutes() },
            ::AccountRoutes,
            ::ReferralRoutes,
            ::NotificationRoutes,
            ::IpLookupRoutes,
            ::BillingRoutes,
            ::WorkingSetRoutes,
            ::GooglePlayRoutes,
            ::TrialRoutes,
            ::AppStoreRoutes,
            ::WhitelistRoutes,
            ::ProbeRoutes,
        )

        const val PASSWORD = "changeit"
        private const val ALIAS = "stub"
        private val LOOPBACK = InetAddress.getLoopbackAddress()
    }
}

/** Runs the stand-in on the ports the start's defaults name (8787, forwarder 8788) until stopped. */
fun main() {
    val backend = StubBackend(
        port = System.getProperty("stub.port")?.toInt() ?: 8787,
        tlsPort = System.getProperty("stub.tlsPort")?.toInt() ?: 8788,
        tlsDir = File("target/stub-tls"),
    )
    println("backend stand-in on ${backend.baseUrl}, forwarder ${backend.forwarderUrl}")
    println("clients trust the forwarder with -Djavax.net.ssl.trustStore=${backend.trustStore.absolutePath} " +
        "-Djavax.net.ssl.trustStorePassword=${StubBackend.PASSWORD}")
    Thread.currentThread().join()
}
