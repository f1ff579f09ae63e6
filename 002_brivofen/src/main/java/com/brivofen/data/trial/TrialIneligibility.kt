package com.brivofen.data.trial

/** Why the current account can't claim a trial right now. Null on the offer means: eligible. */
public enum class TrialIneligibility {
    /** A trial is already running on the account. */
    TRIAL_ACTIVE,

    /** A trial was already used. */
    ALREADY_USED,

    /** Trials are switched off server-side. */
    DISABLED,

    /** A paid plan is active. */
    HAS_SUBSCRIPTION,

    /** This device already used a trial. */
    DEVICE_USED,

    /** A reason this client doesn't recognise. */
    UNKNOWN,
}
