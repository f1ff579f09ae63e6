/*
 * Names three quota sources; WhitelistQuotaSnapshot holds its source as a plain String, not this
 * enum.
 */
package com.brivofen.data.whitelist

enum class WhitelistQuotaSource {
    ANSWER,
    REFUSAL,
    WORKING_SET,
}
