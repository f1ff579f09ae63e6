package com.brivofen.data.realdelay

/** Outcome of one sweep: whether it completed and how many cells were measured. */
internal class SweepResult(
    val completed: Boolean,
    val measured: Int,
)
