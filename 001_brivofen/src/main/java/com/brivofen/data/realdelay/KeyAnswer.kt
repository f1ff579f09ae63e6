/*
 * Only Ready carries a payload; the other four answers are singleton objects.
 */
package com.brivofen.data.realdelay

/** Whether a key is usable. */
internal sealed interface KeyAnswer {
    /**
     * Not a data class, so equality is by reference.
     */
    class Ready(val prepared: PreparedItem) : KeyAnswer
    data object Unavailable : KeyAnswer
    data object Locked : KeyAnswer
    data object Halted : KeyAnswer
    data object NotNow : KeyAnswer
}
