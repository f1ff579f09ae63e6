package com.brivofen.data.realdelay

/** A round item together with its sweep target and the origin of its key. */
internal class PreparedItem(
    val target: SweepTarget,
    val item: RoundItem,
    val origin: KeyOrigin,
    val refetchToConfirm: Boolean,
)
