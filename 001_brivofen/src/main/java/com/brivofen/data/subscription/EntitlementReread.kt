package com.brivofen.data.subscription

import com.brivofen.data.workingset.WorkingSetRefresh

/**
 * The result of an entitlement re-read: [workingSet] is the re-read working-set refresh
 * (null when that read was unanswered), and [unanswered] lists the labels of the sources
 * that did not answer.
 */
class EntitlementReread(
    val workingSet: WorkingSetRefresh?,
    val unanswered: List<String>,
)
