/*
 * Lists four skip reasons, each paired with its lowercase wire string.
 */
package com.brivofen.data.server

enum class SkipReason(val wire: String) {
    COOLED("cooled"),
    CAPPED("capped"),
    TIER("tier"),
    AVOIDED("avoided"),
}
