package com.brivofen.data.trial

/**
 * Supplies the coarse device signal a trial claim carries.
 */
public fun interface TrialDeviceSignals {

    /** A stable, already-hashed Android ID, or null when truly unavailable. */
    public fun androidIdHash(): String?

    public companion object {
        /** No device signal. */
        public val None: TrialDeviceSignals = TrialDeviceSignals { null }
    }
}
