package com.brivofen.data.billing.appstore

/** The states a transaction the queue has heard about can be remembered in. */
internal enum class RememberedTransaction { NEW, DUE, WAITING, CONFIRMED }
