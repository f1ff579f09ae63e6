package com.brivofen.data.realdelay

import java.net.InetAddress
import java.net.ServerSocket

/**
 * Reserves [count] free loopback ports and returns their numbers.
 *
 * All sockets stay open until every port has been taken (closing after each
 * one would let the OS hand the same port back from the next `port 0`), so
 * the ports returned by one call are distinct. They are closed before return.
 */
fun reserveJvmLoopbackPorts(count: Int): List<Int> {
    val loopback = InetAddress.getByName("127.0.0.1")
    val sockets = ArrayList<ServerSocket>(count)
    // A bind failure partway still closes the sockets already opened, then propagates.
    return try {
        repeat(count) { sockets.add(ServerSocket(0, 1, loopback)) }
        sockets.map { it.localPort }
    } finally {
        // runCatching lets every socket close even if one close throws.
        sockets.forEach { runCatching { it.close() } }
    }
}
