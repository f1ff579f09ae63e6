/*
 * Splits failures into two kinds: a timeout or a transport failure.
 */
package com.brivofen.data.realdelay

enum class FailureKind {
    TIMEOUT,
    TRANSPORT,
}
