package com.brivofen.data.workingset

/**
 * Ordering key of a document snapshot.
 */
data class DocumentOrder(val snapshotId: String, val orderRev: Long?)
