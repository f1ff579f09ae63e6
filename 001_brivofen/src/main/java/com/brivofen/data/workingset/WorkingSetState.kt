package com.brivofen.data.workingset

/** Aggregate cached+refreshable working-set state. */
data class WorkingSetState(
    val document: WorkingSetDocument? = null,
    val ticket: EntitlementTicket? = null,
    val provenance: WorkingSetChannel? = null,
    val transport: WorkingSetChannel? = null,
    val fetchedAtMillis: Long = 0L,
    val hasToken: Boolean = false,
    val isRefreshing: Boolean = false,
) {
    /** True when a non-empty document is available. */
    val canConnectOffline: Boolean
        get() = document != null && !document.isEmpty()
}
