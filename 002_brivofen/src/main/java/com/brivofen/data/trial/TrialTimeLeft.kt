package com.brivofen.data.trial

/**
 * Короткий «осталось времени» для пробного периода:
 * дни, часы или окончание.
 */
sealed interface TrialTimeLeft {
    data class Days(val days: Int) : TrialTimeLeft
    data class Hours(val hours: Int) : TrialTimeLeft
    /**
     * Over carries no count; as a data object it has value equality and a readable toString.
     */
    data object Over : TrialTimeLeft
}
