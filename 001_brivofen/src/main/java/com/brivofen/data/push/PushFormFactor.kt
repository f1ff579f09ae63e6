/*
 * Device form factors; buildPushRegistrationRequest sends each one's wire string when registering.
 */
package com.brivofen.data.push

enum class PushFormFactor(val wire: String) {
    PHONE("phone"),
    TABLET("tablet"),
}
