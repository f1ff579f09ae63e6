/*
 * Lists two demand levels for real delay: passive and active.
 */
package com.brivofen.data.realdelay

enum class RealDelayDemand {
    PASSIVE,

    ACTIVE,
}
