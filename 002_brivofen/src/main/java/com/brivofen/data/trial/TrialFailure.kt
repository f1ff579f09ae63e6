package com.brivofen.data.trial

/** Why a trial start could not reach a decision this time. */
enum class TrialFailure { NETWORK, RATE_LIMITED, BUSY, SERVER }
