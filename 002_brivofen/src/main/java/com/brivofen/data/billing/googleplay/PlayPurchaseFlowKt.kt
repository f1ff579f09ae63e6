package com.brivofen.data.billing.googleplay

/** Источники, из которых токен приходит повторно сам по себе. */
internal val TokenSource.repeatsByItself: Boolean
    get() = this == TokenSource.QUERY || this == TokenSource.RESEND

/** Правило учета токена по его источнику и тому, что о нем запомнено. */
internal fun reportRule(source: TokenSource, remembered: RememberedToken): ClaimRule =
    when {
        // Токен уже подтвержден.
        remembered == RememberedToken.CONFIRMED -> ClaimRule.ANY
        // QUERY and RESEND tokens come back on their own, so they get DUE rather than STORED.
        source.repeatsByItself -> ClaimRule.DUE
        else -> ClaimRule.STORED
    }
