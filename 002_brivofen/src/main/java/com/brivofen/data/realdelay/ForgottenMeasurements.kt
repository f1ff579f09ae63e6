package com.brivofen.data.realdelay

/**
 * Сколько забыто: результатов, причин фолбэка и бэкоффов загрузки.
 */
class ForgottenMeasurements(
    val results: Int,
    val fallbackReasons: Int,
    val fetchBackoffs: Int,
)
