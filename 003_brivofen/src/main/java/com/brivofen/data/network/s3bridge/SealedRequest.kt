package com.brivofen.data.network.s3bridge

/**
 * A sealed request: the request object, the name of its response, the secret the
 * response is keyed with, and the encapsulated key.
 */
class SealedRequest(
    val requestObject: ByteArray,
    val responseName: String,
    val responseSecret: ByteArray,
    val encapsulatedKey: ByteArray,
)
