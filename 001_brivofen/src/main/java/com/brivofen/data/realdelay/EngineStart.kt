package com.brivofen.data.realdelay

/** Results of starting the engine. */
sealed interface EngineStart {
    data object Ok : EngineStart
    data class BadOutbound(val ordinal: Int) : EngineStart
    data object PortInUse : EngineStart
    /**
     * Equality still compares reason, even though toString hides it.
     */
    data class Failed(val reason: String) : EngineStart {
        // The reason is kept out of string output.
        override fun toString(): String = "Failed(<redacted>)"
    }
}
