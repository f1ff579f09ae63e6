package com.brivofen.data.push

/**
 * A parsed push reduced to its routing fields. [type] is carried verbatim.
 */
data class PushPayload(
    val type: String,
    val nid: String,
    val destination: PushDestination,
) {
    /**
     * True only for [PUSH_TYPE_ENTITLEMENT_CHANGED]: nothing should be displayed.
     */
    val isSilent: Boolean
        get() = type == PUSH_TYPE_ENTITLEMENT_CHANGED
}
