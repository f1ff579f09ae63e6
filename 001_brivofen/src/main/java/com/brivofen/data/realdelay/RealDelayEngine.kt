package com.brivofen.data.realdelay

/** Stands up and tears down a core on loopback for one delay pass. */
interface RealDelayEngine {
    /** Whether probe traffic must be routed around the active tunnel. */
    fun protectionRequired(): Boolean

    /**
     * The returned EngineStart says how the start went; classifyCoreStart tells failures apart
     * from error text.
     */
    suspend fun start(configJson: String, protectRequired: Boolean): EngineStart

    suspend fun stop(): EngineStop

    /** Frees what the engine holds. */
    fun release()

    fun reserveLoopbackPorts(count: Int): List<Int>

    fun newCredentials(): ProxyCredentials

    companion object {
        /** The address the measuring client dials. */
        const val LOOPBACK_ADDRESS = "127.0.0.1"
    }
}
