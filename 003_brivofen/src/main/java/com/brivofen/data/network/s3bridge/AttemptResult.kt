/*
 * Sealed set of outcomes for one attempt through a channel, so a `when` over it must cover all
 * seven cases. Only Busy and UpstreamUnavailable carry a retry delay, in seconds. Expired is a
 * singleton with no data.
 */
package com.brivofen.data.network.s3bridge

internal sealed interface AttemptResult {
    /** Конверт получил ответ моста. */
    class Answered(val answer: BridgeAnswer) : AttemptResult

    /** Ответа не было на этом канале. */
    class Lost(val reason: String) : AttemptResult

    /** Канал для старта недоступен. */
    class Unavailable(val reason: String) : AttemptResult

    /** Отказ конверта. */
    class Rejected(val reason: String) : AttemptResult

    /** Тикет просрочен. */
    object Expired : AttemptResult

    /** Мост перегружен — ретрай по Retry-After. */
    class Busy(val retryAfterSeconds: Long) : AttemptResult

    /** Линк трансфера моста недоступен — ретрай по Retry-After. */
    class UpstreamUnavailable(val retryAfterSeconds: Long) : AttemptResult
}
