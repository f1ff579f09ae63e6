/*
 * Joins a base URL and a path with exactly one slash between them, then normalizes through
 * URLBuilder.
 */
package com.brivofen.data.network.ktor

import io.ktor.http.URLBuilder

/**
 * `baseUrl: https://api.example/api/v1/`,
 * `path: /vpn/login` → `https://api.example/api/v1/vpn/login`.
 */
internal fun String.endpoint(path: String): String {
    val base = trimEnd('/')
    val cleanPath = path.trimStart('/')
    return URLBuilder("$base/$cleanPath").buildString()
}
