/*
 * Lists the events that can set off a push sync.
 */
package com.brivofen.data.push

enum class PushSyncTrigger {
    SESSION_STARTED,
    SESSION_RESUMED,
    ADDRESS_CHANGED,
    FOREGROUND,
    PERMISSION_CHANGED,
    RETRY,
}
