package com.brivofen.data.realdelay

/**
 * Order is kept; an item is dropped when the budget is exhausted or the refetch returns null.
 */
internal suspend fun SweepEnv.confirmationItems(
    queued: List<PreparedItem>,
    refetches: RefetchBudget,
): List<PreparedItem> = queued.mapNotNull { prepared ->
    when {
        // Items needing no confirmation pass through unchanged.
        !prepared.refetchToConfirm && !keys.isDistrusted(prepared.item.key) -> prepared
        // Out of refetch budget: the item is dropped.
        !refetches.take() -> null
        // Wait for the quiet gate, then fetch again to confirm.
        else -> {
            quiet.await()
            keys.refetchForConfirm(prepared, quiet::isQuiet)
        }
    }
}
