package com.brivofen.data.realdelay

/**
 * Признак занятости движка.
 */
interface EngineActivity {
    /**
     * Polled on demand; there is no way to watch for changes.
     */
    fun isBusy(): Boolean
}
