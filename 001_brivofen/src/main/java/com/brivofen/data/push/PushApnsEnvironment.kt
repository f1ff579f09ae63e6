package com.brivofen.data.push

/**
 * APNs environment discriminator; the wire form is `sandbox` | `production`.
 *
 * @property wire The on-the-wire `environment` string sent to the backend.
 */
enum class PushApnsEnvironment(val wire: String) {
    /** Maps to `sandbox`. */
    SANDBOX("sandbox"),

    /** Maps to `production`. */
    PRODUCTION("production"),
}
