package com.brivofen.data.trial

/**
 * Powód odmowy próby w postaci kodu.
 */
enum class TrialRefusal {
    DISABLED, APP_REQUIRED, ALREADY_USED, HAS_SUBSCRIPTION, DEVICE_USED, NOT_AVAILABLE,
    INVALID_REQUEST,
}
