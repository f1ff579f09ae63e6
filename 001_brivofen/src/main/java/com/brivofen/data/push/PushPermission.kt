package com.brivofen.data.push

/**
 * Where the push permission stands.
 */
enum class PushPermission(val wire: String) {
    /**
     * The wire string is sent as the registration permission field.
     */
    NOT_DETERMINED("not_determined"),
    DENIED("denied"),
    AUTHORIZED("authorized"),
    PROVISIONAL("provisional"),
}
