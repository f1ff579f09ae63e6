@file:JvmName("PushPayloadKt")

package com.brivofen.data.push

// ─────────────────────────────────────────────────────────────────────────────
// Data-message payload types, version and keys.
// ─────────────────────────────────────────────────────────────────────────────

const val PUSH_TYPE_ENTITLEMENT_CHANGED: String = "billing.entitlement_changed"

const val PUSH_TYPE_REFERRAL_REWARD: String = "billing.referral_reward"

const val PUSH_TYPE_REFERRAL_REWARD_REVERSED: String = "billing.referral_reward_reversed"

/** The only payload version whose `dst` is understood. */
const val PUSH_PAYLOAD_VERSION: String = "1"

const val PUSH_KEY_TYPE: String = "type"
const val PUSH_KEY_NID: String = "nid"
const val PUSH_KEY_VERSION: String = "v"
const val PUSH_KEY_DST: String = "dst"

// ─────────────────────────────────────────────────────────────────────────────
// Parsing
// ─────────────────────────────────────────────────────────────────────────────

/**
 * Maps a received `dst` to a [PushDestination], under the `v` version:
 *
 * - No `v`, or an unknown `v` → [PushDestination.HOME].
 * - `v == "1"` and [type] is a referral type → [PushDestination.REFERRALS], ignoring [dst].
 * - `v == "1"` otherwise → [PushDestination.fromWire] of [dst].
 */
fun pushDestinationOf(
    type: String?,
    dst: String?,
    version: String?,
): PushDestination = when {
    // Version is checked first, so a referral push without "v" or with another "v" still goes
    // HOME.
    version != PUSH_PAYLOAD_VERSION -> PushDestination.HOME
    // For either referral type, any dst is ignored. Example: v "1", type referral_reward, dst "x"
    // gives REFERRALS.
    type == PUSH_TYPE_REFERRAL_REWARD ||
        type == PUSH_TYPE_REFERRAL_REWARD_REVERSED -> PushDestination.REFERRALS
    else -> PushDestination.fromWire(dst)
}

/**
 * Reads the raw `data` map of a received push into a [PushPayload].
 *
 * Returns null when there is no non-blank [PUSH_KEY_NID]. [PUSH_KEY_TYPE] defaults to "".
 */
fun parsePushPayload(data: Map<String, String>): PushPayload? {
    // A missing, empty or whitespace-only nid drops the whole push, whatever its type or
    // destination.
    val nid = data[PUSH_KEY_NID]?.takeIf { it.isNotBlank() } ?: return null
    // The type stored here defaults to "", but pushDestinationOf receives the raw value, which can
    // be null.
    return PushPayload(
        type = data[PUSH_KEY_TYPE] ?: "",
        nid = nid,
        destination = pushDestinationOf(
            type = data[PUSH_KEY_TYPE],
            dst = data[PUSH_KEY_DST],
            version = data[PUSH_KEY_VERSION],
        ),
    )
}
