package com.brivofen.data.network.ktor

/**
 * Configuration for [EndpointRewritePlugin].
 */
class EndpointRewritePluginConfig {

    /** Resolver that decides where each outgoing request should be sent. */
    lateinit var rewriter: EndpointRewriter
}
