/*
 * Serializable auth payload pairing required user data with its token pair.
 */
package com.brivofen.data.auth

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponseData(
  val user: UserData,
  val tokens: TokenPair,
)
