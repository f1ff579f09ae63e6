/*
 * Holds a serializable manifest record; every field has a default, so absent keys decode to zero
 * or empty.
 */
package com.brivofen.data.network.s3bridge

import kotlinx.serialization.Serializable

@Serializable
internal class SignedManifest(
    val v: Int = 0,
    val kid: String = "",
    val payload: String = "",
    val sig: String = "",
)
