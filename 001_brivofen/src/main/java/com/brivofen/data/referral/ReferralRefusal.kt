package com.brivofen.data.referral

/**
 * Причина отказа при попытке привязать реферальный код.
 */
enum class ReferralRefusal {
    /** Неправильный формат кода. */
    INVALID_CODE,

    /** Такого кода нет. */
    CODE_NOT_FOUND,

    /** Попытка привязать собственный код. */
    OWN_CODE,

    /** Пользователь уже привязан к приглашающему. */
    ALREADY_ATTRIBUTED,

    /** Пользователь не может быть привязан. */
    NOT_ELIGIBLE,

    /** Программа приглашений выключена. */
    PROGRAM_DISABLED,

    /** Прочие отказы. */
    NOT_AVAILABLE,
}
