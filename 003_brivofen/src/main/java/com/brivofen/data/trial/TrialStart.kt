package com.brivofen.data.trial

/** Where a soft start of the trial state comes from. */
internal enum class TrialStart {
    /** A session began while the app runs. */
    Launcher,
}
