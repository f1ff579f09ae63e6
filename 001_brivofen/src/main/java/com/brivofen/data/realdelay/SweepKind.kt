/*
 * Enumerates the two kinds of sweep, HEAD and FULL.
 */
package com.brivofen.data.realdelay

enum class SweepKind {
    HEAD,
    FULL,
}
