package com.brivofen.data.realdelay

/**
 * Source of the latest real-delay verdicts.
 */
interface RealDelayVerdictSource {
    /**
     * Current verdicts.
     */
    fun snapshot(): RealDelayVerdicts

    companion object {
        /** Source that always reports no verdicts. */
        val NONE: RealDelayVerdictSource = object : RealDelayVerdictSource {
            // Every call returns the shared EMPTY instance and never null.
            override fun snapshot(): RealDelayVerdicts = RealDelayVerdicts.EMPTY
        }
    }
}
