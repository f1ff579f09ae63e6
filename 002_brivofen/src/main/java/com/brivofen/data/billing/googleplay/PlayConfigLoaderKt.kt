package com.brivofen.data.billing.googleplay

import kotlin.time.TimeSource

/** Срок ожидания еще не истек. */
private fun TimeSource.Monotonic.ValueTimeMark?.isPending(): Boolean =
    this?.hasNotPassedNow() ?: false

/** Состояние — ответ сервера: оплата включена или выключена. */
private fun GooglePlayConfigState.isAnswer(): Boolean =
    this is GooglePlayConfigState.Enabled || this == GooglePlayConfigState.Disabled
