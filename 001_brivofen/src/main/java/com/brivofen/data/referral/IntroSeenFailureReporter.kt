package com.brivofen.data.referral

import kotlinx.coroutines.flow.FlowCollector

/** Logs a failure to read the intro flag; nothing is emitted in its place. */
internal suspend fun FlowCollector<Boolean>.reportIntroSeenFailure(cause: Throwable) = warn("reading the intro flag failed", cause)
