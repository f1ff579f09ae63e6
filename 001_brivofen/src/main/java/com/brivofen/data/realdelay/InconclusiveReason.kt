/*
 * Lists eight distinct reasons a result can be classed as inconclusive.
 */
package com.brivofen.data.realdelay

enum class InconclusiveReason {
    ENGINE_LOST, ENGINE_START, PROTECT_FAILED, BAD_OUTBOUND, UNSUPPORTED_TLS, SYSTEMIC, BUDGET, OFFLINE,
}
