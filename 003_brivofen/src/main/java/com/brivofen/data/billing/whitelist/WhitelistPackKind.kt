/*
 * Pairs each whitelist pack kind with its lowercase wire string.
 */
package com.brivofen.data.billing.whitelist

/** What a [WhitelistPack] grants, with its wire value. */
enum class WhitelistPackKind(val wire: String) {
    RESET("reset"),

    PACK("pack"),
    ;
}
