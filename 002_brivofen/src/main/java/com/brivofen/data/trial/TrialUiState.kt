package com.brivofen.data.trial

/** Состояние UI для пробного: видимость блока, CTA, статус запуска. */
data class TrialUiState(
    val eligible: Boolean,
    val offer: TrialOffer?,
    val fresh: Boolean,
    val sessionReadDone: Boolean,
    val couldNotCheckYet: Boolean,
    val busy: Boolean,
    val seenActiveThisProcess: Boolean,
    val deviceRefused: Boolean,
    val epoch: Int,
) {
    /** Сессия не нужна или её чтение уже завершено. */
    val settled: Boolean get() = !eligible || sessionReadDone

    /** Кнопку «Активировать» можно показать. */
    val canOfferStart: Boolean
        get() = eligible && fresh && !busy && !deviceRefused && offer?.canStart == true

    /**
     * This is read from offer on each access, so it is null whenever offer is null and always
     * matches the current offer.
     */
    val record: TrialRecord? get() = offer?.record
}
