/*
 * Protocol, host and port; equality compares all three.
 */
package com.brivofen.data.network.ktor

import io.ktor.http.URLProtocol

data class DirectEndpoint(
    val protocol: URLProtocol,
    val host: String,
    val port: Int,
)
