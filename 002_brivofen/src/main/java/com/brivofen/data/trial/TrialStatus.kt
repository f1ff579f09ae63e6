package com.brivofen.data.trial

enum class TrialStatus {
    /** Пробный период сейчас идёт. */
    ACTIVE,

    /** Пробный период закончился. */
    ENDED,

    /** Пользователь перешёл на платный тариф. */
    CONVERTED,

    /** Статус неизвестен. */
    UNKNOWN,
}
