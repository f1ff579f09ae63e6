/*
 * Defines the bridge client's time source; System answers with the platform wall clock and
 * coroutine delay.
 */
package com.brivofen.data.network.s3bridge

import kotlinx.coroutines.delay

/**
 * Часы клиента моста:
 *
 * - [wallSeconds] — настенное время (Unix epoch, секунды)
 * - [monotonicMillis] — монотонное время для измерения интервалов
 */
interface S3BridgeClock {
    fun wallSeconds(): Long
    fun monotonicMillis(): Long
    suspend fun sleep(millis: Long)

    object System : S3BridgeClock {
        // Monotonic values count from this mark, made when System is first used, so only
        // differences between readings matter.
        private val origin = kotlin.time.TimeSource.Monotonic.markNow()

		override fun wallSeconds(): Long =
			kotlin.time.Clock.System.now().epochSeconds

		override fun monotonicMillis(): Long =
			origin.elapsedNow().inWholeMilliseconds

		override suspend fun sleep(millis: Long) {
			delay(millis)
		}
	}
}
