package com.brivofen.data.billing.appstore

import kotlin.time.TimeSource

// True while the mark still lies in the future; a missing mark is never pending.
private fun TimeSource.Monotonic.ValueTimeMark?.isPending(): Boolean =
    this?.hasNotPassedNow() ?: false

// Enabled and Disabled are the states that carry a fetched answer.
internal fun AppStoreConfigState.isAnswer(): Boolean =
    this is AppStoreConfigState.Enabled || this is AppStoreConfigState.Disabled
