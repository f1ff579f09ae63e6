package com.brivofen.data.network.ktor

import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

// Declared Content-Type header of the response, or null when the header is missing or malformed.
// `io.ktor.http.contentType()` throws on malformed input; wrapping in runCatching keeps the
// call sites total.
internal fun HttpResponse.declaredContentType(): ContentType? =
    runCatching { contentType() }.getOrNull()

// True when the response declares `text/html`.
internal fun HttpResponse.looksLikeInterception(): Boolean {
    val ct = declaredContentType()
    // match ignores extra parameters, so "text/html; charset=utf-8" counts. A missing or malformed
    // header counts as no interception.
    return ct != null && ct.match(ContentType.Text.Html)
}
