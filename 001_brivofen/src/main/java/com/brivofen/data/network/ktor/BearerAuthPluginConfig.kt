/*
 * Settings holder; tokenSource must be set before reading, rewriter may stay null.
 */
package com.brivofen.data.network.ktor

class BearerAuthPluginConfig {
    lateinit var tokenSource: BearerTokenSource
    var rewriter: EndpointRewriter? = null
}
