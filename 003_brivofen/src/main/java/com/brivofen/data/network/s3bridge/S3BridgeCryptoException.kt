/*
 * A failure of the bridge's crypto layer: an HPKE or HKDF error from the library, an unusable
 * AES-GCM key or nonce, or a sealed request of the wrong shape.
 */
package com.brivofen.data.network.s3bridge

class S3BridgeCryptoException(message: String, cause: Throwable? = null) : Exception(message, cause)
