/*
 * Names the four results a handled silent push can end in.
 */
package com.brivofen.data.push

enum class SilentPushOutcome {
    IGNORED,
    UPDATED,
    UNCHANGED,
    FAILED,
}
