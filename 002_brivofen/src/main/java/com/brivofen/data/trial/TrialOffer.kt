package com.brivofen.data.trial

/**
 * Konfiguracja próby: czy jest włączona, na ile dni, czy użytkownik
 * może z niej skorzystać i dotychczasowy przebieg próby.
 */
data class TrialOffer(
    val enabled: Boolean,
    val days: Int,
    val eligible: Boolean,
    val ineligibility: TrialIneligibility?,
    val record: TrialRecord?,
) {
    /**
     * Czy można uruchomić próbę: tylko wtedy, gdy jest włączona,
     * użytkownik jest uprawniony i liczba dni jest dodatnia.
     */
    val canStart: Boolean
        get() = enabled && eligible && days > 0
}
