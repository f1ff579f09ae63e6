package com.brivofen.data.realdelay

/**
 * The transport kind of a probe failure.
 */
enum class TransportKind { TIMEOUT, TRANSPORT, PROXY_UNREACHABLE, PROXY_AUTH_REJECTED }
