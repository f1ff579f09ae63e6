/*
 * JVM crypto helpers: SecureRandom bytes for the PKCE state and verifier, and SHA-256 digests for
 * the code challenge.
 */
package com.brivofen.data.auth.web

import java.security.MessageDigest
import java.security.SecureRandom

internal fun secureRandomBytes(size: Int): ByteArray = ByteArray(size).also { SecureRandom().nextBytes(it) }

internal fun sha256(data: ByteArray): ByteArray =
    MessageDigest.getInstance("SHA-256").digest(data)
