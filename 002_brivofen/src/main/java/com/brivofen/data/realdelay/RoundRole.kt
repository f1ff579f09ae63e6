package com.brivofen.data.realdelay

/**
 * Round role. FIRST and NEXT_LEG are first attempts; CONFIRM and NEXT_LEG_CONFIRM
 * are the matching confirm rounds.
 */
internal enum class RoundRole {
    /**
     * Each first-attempt role is declared just before its confirm round.
     */
    FIRST, CONFIRM, NEXT_LEG, NEXT_LEG_CONFIRM;
    val isFirstAttempt: Boolean get() = this == FIRST || this == NEXT_LEG
}
