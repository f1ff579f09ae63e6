package com.brivofen.data.realdelay

/**
 * A countdown budget for follow-up refetches. Each [take] consumes one unit until
 * the budget is spent; the default is 10.
 */
internal class RefetchBudget(private var left: Int = 10) {
    /** Consume one unit. Returns false once the budget is spent (skip the refetch). */
    fun take(): Boolean {
        // A negative starting value also fails here, so it never grants a refetch.
        if (left <= 0) return false
        left--
        return true
    }
}
