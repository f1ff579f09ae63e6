/*
 * Pairs a request's HTTP call or its failure with whether it went through the mirror, and decides
 * whether to fall back.
 */
package com.brivofen.data.network.s3bridge

import io.ktor.client.call.HttpClientCall

internal class ExistingOutcome(
    val call: HttpClientCall?,
    val failure: Throwable?,
    private val viaMirror: Boolean,
) {
    /** Falls back when there is no call, or when the fallback policy reports the mirror unavailable. */
    fun fallsBack(): Boolean = call?.let { S3FallbackPolicy.isMirrorUnavailable(it.response, viaMirror) } ?: true
}
