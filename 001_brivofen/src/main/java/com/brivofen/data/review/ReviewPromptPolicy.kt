package com.brivofen.data.review

/**
 * Pure decision logic for in-app review prompts.
 *
 * A prompt is earned by reaching a successful connection milestone and is
 * further limited by a minimum number of days between two prompts.
 */
object ReviewPromptPolicy {

    /** How many successful connections unlock the first prompt. */
    const val FIRST_MILESTONE = 1

    /** After the first milestone, the next one comes every Nth successful connection. */
    const val MILESTONE_INTERVAL = 10

    /** Minimum number of days between two prompts. */
    const val MIN_DAYS_BETWEEN_PROMPTS = 60

    /** Sentinel meaning "no milestone reached or prompted". */
    const val NO_MILESTONE = 0

    private const val MILLIS_PER_DAY = 24 * 60 * 60 * 1000L

    /**
     * Computed in Long because MILLIS_PER_DAY is Long: 60 days is 5,184,000,000 ms, which would
     * overflow Int.
     */
    private const val MIN_MILLIS_BETWEEN_PROMPTS =
        MIN_DAYS_BETWEEN_PROMPTS * MILLIS_PER_DAY

    /** The highest milestone the user has reached for [connectionCount], or [NO_MILESTONE]. */
    fun reachedMilestone(connectionCount: Int): Int = when {
        connectionCount < FIRST_MILESTONE -> NO_MILESTONE
        // Counts 1 to 9 all map to the first milestone; from 10 on, the count rounds down to a
        // multiple of ten, e.g. 27 gives 20.
        connectionCount < MILESTONE_INTERVAL -> FIRST_MILESTONE
        else -> connectionCount - connectionCount % MILESTONE_INTERVAL
    }

    /**
     * The milestone value to prompt for, or `null` when no prompt is due.
     *
     * A milestone is spent once prompted, so a prompt is only due when the
     * reached milestone is above the last prompted one and at least
     * [MIN_DAYS_BETWEEN_PROMPTS] have passed since the last prompt.
     */
    fun dueMilestone(
        record: ReviewPromptRecord,
        nowMillis: Long,
    ): Int? {
        val reached = reachedMilestone(record.successfulConnections)
        if (reached <= record.lastPromptedMilestone) return null
        // A zero timestamp means no prompt was ever shown, so the day gap is skipped and the first
        // milestone can prompt at once.
        if (record.lastPromptedAtMillis != 0L &&
            nowMillis - record.lastPromptedAtMillis < MIN_MILLIS_BETWEEN_PROMPTS
        ) {
            return null
        }
        return reached
    }
}
