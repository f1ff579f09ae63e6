/*
 * Lists the five system proxy reasons as plain enum constants carrying no data.
 */
package com.brivofen.core.error

enum class SystemProxyReason {
    PERMISSION,
    NO_UPLINK,
    FOREIGN_PROXY,
    AUTHENTICATED_PROXY,
    INTERNAL,
}
