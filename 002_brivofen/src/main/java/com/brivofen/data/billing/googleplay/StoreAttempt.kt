package com.brivofen.data.billing.googleplay

/** O incercare de cumparare, identificata prin epoca in care a inceput. */
class StoreAttempt internal constructor(internal val epoch: Int)
