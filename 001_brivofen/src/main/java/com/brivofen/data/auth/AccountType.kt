/*
 * Account kinds, serialized as the lowercase strings regular, google and account through
 * SerialName.
 */
package com.brivofen.data.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AccountType {
    @SerialName("regular") REGULAR,
    @SerialName("google") GOOGLE,
    @SerialName("account") ACCOUNT,
}
