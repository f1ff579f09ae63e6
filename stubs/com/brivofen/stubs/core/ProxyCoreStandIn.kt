// Stand-in for the proxy core program (xray) that the real-delay engine runs: `run -c <config>`
// reads the config JSON, opens every HTTP inbound it names (listen, port, Basic accounts) and
// relays each request to this machine. Targets off loopback get 502; nothing leaves the machine.
package com.brivofen.stubs.core

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.Base64
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Reads the config path from `-c <path>` or `-config=<path>` and exits with code 2 unless `run`
 * comes first and a path was given. It then binds every HTTP inbound before any socket accepts, so
 * a taken port ends the process with code 23 and no inbound serves. Each bound socket gets its own
 * accept thread, and each accepted client gets a thread running serve with that inbound's set of
 * Basic header values. An empty set admits anyone.
 */
fun main(args: Array<String>) {
    val config = args.indexOf("-c").takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
        ?: args.firstOrNull { it.startsWith("-config=") }?.removePrefix("-config=")
    if (args.firstOrNull() != "run" || config == null) {
        System.err.println("usage: run -c <config.json>")
        exitProcess(2)
    }
    val inbounds = Json.parseToJsonElement(File(config).readText()).jsonObject["inbounds"]?.jsonArray.orEmpty()
        .map { it.jsonObject }
        .filter { it["protocol"]?.jsonPrimitive?.content == "http" }
    val listeners = inbounds.map { inbound ->
        val listen = inbound["listen"]?.jsonPrimitive?.content ?: "127.0.0.1"
        val port = inbound["port"]!!.jsonPrimitive.int
        val accounts = (inbound["settings"] as? JsonObject)?.get("accounts")?.jsonArray.orEmpty().map {
            val account = it.jsonObject
            "Basic " + Base64.getEncoder().encodeToString(
                "${account["user"]!!.jsonPrimitive.content}:${account["pass"]!!.jsonPrimitive.content}".encodeToByteArray(),
            )
        }.toSet()
        val socket = try {
            ServerSocket().apply { bind(InetSocketAddress(InetAddress.getByName(listen), port)) }
        } catch (e: java.net.BindException) {
            // The core's own wording for a taken port.
            System.err.println("Failed to start: app/proxyman/inbound: failed to listen TCP on $listen:$port > " +
                "listen tcp $listen:$port: bind: address already in use")
            exitProcess(23)
        }
        socket to accounts
    }
    println("proxy core stand-in started: ${listeners.size} HTTP inbound(s)")
    listeners.forEach { (socket, accounts) ->
        thread(name = "inbound-${socket.localPort}") {
            while (true) {
                val client = socket.accept()
                thread { client.use { serve(it, accounts) } }
            }
        }
    }
}

/** One proxy connection: checks the Basic account, then relays the request or tunnel. */
private fun serve(client: Socket, accounts: Set<String>) {
    val input = client.getInputStream()
    val out = client.getOutputStream()
    val requestLine = readLine(input) ?: return
    val headers = generateSequence { readLine(input)?.takeIf { it.isNotEmpty() } }.toList()
    val auth = headers.firstOrNull { it.startsWith("Proxy-Authorization:", ignoreCase = true) }
        ?.substringAfter(':')?.trim()
    if (accounts.isNotEmpty() && auth !in accounts) {
        out.write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"proxy\"\r\n" +
            "Content-Length: 0\r\nConnection: close\r\n\r\n").encodeToByteArray())
        return
    }
    val (method, target) = requestLine.split(' ').let { it[0] to it.getOrElse(1) { "" } }
    val uri = if (method == "CONNECT") URI("tcp://$target") else URI(target)
    val port = if (uri.port > 0) uri.port else if (uri.scheme == "https") 443 else 80
    val host = uri.host?.let { runCatching { InetAddress.getByName(it) }.getOrNull() }
    if (host == null || !host.isLoopbackAddress) {
        out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".encodeToByteArray())
        return
    }
    Socket(host, port).use { upstream ->
        if (method == "CONNECT") {
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".encodeToByteArray())
        } else {
            val path = (uri.rawPath ?: "/").ifEmpty { "/" } + (uri.rawQuery?.let { "?$it" } ?: "")
            val kept = headers.filterNot {
                it.startsWith("Proxy-", ignoreCase = true) || it.startsWith("Connection:", ignoreCase = true)
            }
            val head = (listOf("$method $path HTTP/1.1") + kept + "Connection: close").joinToString("\r\n") + "\r\n\r\n"
            upstream.getOutputStream().write(head.encodeToByteArray())
            val length = headers.firstOrNull { it.startsWith("Content-Length:", ignoreCase = true) }
                ?.substringAfter(':')?.trim()?.toLongOrNull() ?: 0L
            upstream.getOutputStream().write(input.readNBytes(length.toInt()))
        }
        // A tunnel carries both ways until either side closes; a plain request only answers back.
        if (method == "CONNECT") thread { pump(input, upstream.getOutputStream()) }
        pump(upstream.getInputStream(), out)
    }
}

private fun pump(from: InputStream, to: OutputStream) {
    runCatching { from.copyTo(to); to.flush() }
}

/** Reads one CRLF-terminated header line byte by byte, so the body stays in the stream. */
private fun readLine(input: InputStream): String? {
    val line = StringBuilder()
    while (true) {
        val b = input.read()
        if (b < 0) return line.takeIf { it.isNotEmpty() }?.toString()
        if (b == '\n'.code) return line.toString().trimEnd('\r')
        line.append(b.toChar())
    }
}
