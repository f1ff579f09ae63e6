package com.brivofen.data.billing.googleplay

/**
 * The persisted record of purchase tokens: those still awaiting a confirmation
 * and those the store has confirmed.
 */
internal data class TokenBook(
    /** Tokens not yet confirmed. */
    val pending: List<StoredPlayToken> = emptyList(),
    /** Tokens confirmed by the store at least once. */
    val confirmed: List<String> = emptyList(),
) {
    /** Adds a pending token, keeping the ten most recently first-seen ones. */
    fun remembering(token: String, now: Long): TokenBook {
        // Sorting by first-seen time before takeLast(10) keeps the ten newest, e.g. an eleventh
        // entry pushes out the oldest.
        val outstanding = (pending + StoredPlayToken(token, now))
            .sortedBy { it.firstSeenEpochSeconds }
            .takeLast(10)
        return copy(pending = outstanding)
    }

    /**
     * Applies the store's answer for [token]: an accepted or invalid token leaves
     * the pending list, another account's answer changes nothing, and any other
     * answer backs the pending token off.
     */
    fun settled(token: String, answer: PurchaseAnswer, now: Long): TokenBook = when (answer) {
        is PurchaseAnswer.Accepted -> copy(
            pending = pending.filterNot { it.token == token },
            confirmed = if (answer.view.entitled) {
                (confirmed - token + token).takeLast(10)
            } else {
                // An accepted but not entitled token still leaves pending, yet is not recorded as
                // confirmed.
                confirmed
            },
        )
        PurchaseAnswer.TokenInvalid -> copy(
            pending = pending.filterNot { it.token == token },
        )
        PurchaseAnswer.OtherAccount -> this
        else -> copy(
            pending = pending.map {
                // Only the matching entry backs off; an unknown token changes nothing.
                if (it.token != token) it else it.backedOff(answer, now)
            },
        )
    }

    /**
     * Whether [token] may be checked under [rule].
     *
     * [ClaimRule.DUE] additionally waits out the token's backoff window.
     */
    fun allows(token: String, rule: ClaimRule, now: Long): Boolean {
        val held = pending.find { it.token == token }
        return when (rule) {
            // A token absent from pending is never due.
            ClaimRule.DUE -> held != null && held.waitSeconds(now) == 0L
            ClaimRule.STORED -> held != null
            // ANY allows tokens the book has never seen.
            ClaimRule.ANY -> true
        }
    }

    /**
     * Drops pending tokens first seen more than 30 days ago and keeps at most
     * ten entries in each list.
     */
    fun pruned(now: Long): TokenBook = TokenBook(
        pending = pending
            .filterNot { now - it.firstSeenEpochSeconds > 2_592_000L }
            .sortedBy { it.firstSeenEpochSeconds }
            .takeLast(10),
        confirmed = confirmed.takeLast(10),
    )

    /**
     * Confirmed tokens are printed only as a count.
     */
    override fun toString() = "TokenBook(pending=$pending, confirmed=${confirmed.size})"
}
