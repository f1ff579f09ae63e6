package com.brivofen.data.billing.googleplay

/** Starea unui token retinut de client. */
enum class RememberedToken { NEW, DUE, WAITING, CONFIRMED }
