package com.brivofen.data.billing.googleplay

import com.brivofen.core.error.AppError

/**
 * How a purchase check ended. Only [Active] and [Refused] carry an outcome to write.
 */
internal sealed interface PollEnd {
    data object Active : PollEnd

    class Refused(val error: AppError.Billing) : PollEnd

    /** The session this check belonged to ended while it was waiting; its outcome is not to be written. */
    data object Overtaken : PollEnd
}
