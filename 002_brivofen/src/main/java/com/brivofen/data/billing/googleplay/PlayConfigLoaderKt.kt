package com.brivofen.data.billing.googleplay

import kotlin.time.TimeSource

/** Срок ожидания еще не истек. */
internal fun TimeSource.Monotonic.ValueTimeMark?.isPending(): Boolean =
    this?.hasNotPassedNow() ?: false

/** Состояние — ответ сервера: оплата включена или выключена. */
internal fun GooglePlayConfigState.isAnswer(): Boolean =
    this is GooglePlayConfigState.Enabled || this == GooglePlayConfigState.Disabled
