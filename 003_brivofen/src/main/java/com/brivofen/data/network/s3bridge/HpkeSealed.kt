/*
 * Result of one HPKE seal: encapsulated key, ciphertext and exported secrets.
 */
package com.brivofen.data.network.s3bridge

public class HpkeSealed(
    public val encapsulatedKey: ByteArray,
    public val ciphertext: ByteArray,
    public val exports: List<ByteArray>,
)
