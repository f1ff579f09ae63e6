/*
 * Records which token drew a 401 and when its suspicion began.
 */
package com.brivofen.data.network.ktor

import kotlin.time.TimeMark

internal class Suspicion(
    val token: String,
    val firstRejected: TimeMark,
)
