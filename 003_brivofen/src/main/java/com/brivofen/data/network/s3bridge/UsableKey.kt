/*
 * Pairs an integer key id with the raw bytes of its public key.
 */
package com.brivofen.data.network.s3bridge

class UsableKey(
    val keyId: Int,
    val publicKey: ByteArray
)
