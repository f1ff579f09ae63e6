package com.brivofen.data.referral

/**
 * Состояние программы приглашений: либо [Disabled], либо [Enabled] с кодом,
 * ссылками, таблицей наград, статистикой, историей и данными о привязке.
 */
sealed interface ReferralProgram {

    /**
     * Включённая программа приглашений.
     */
    data class Enabled(
        val canInvite: Boolean,
        /** Сам реферальный код, если он есть, иначе null. */
        val code: String?,
        /** Отображаемая форма кода. */
        val codeDisplay: String?,
        /** Ссылки для приглашения, если они есть. */
        val links: ReferralLinks?,
        /** Таблица наград по тарифам. */
        val rewards: List<ReferralReward>,
        /** Статистика по реферальным связям пользователя. */
        val stats: ReferralStats,
        /** Лента бонусных событий. */
        val history: List<ReferralHistoryEntry>,
        /** Данные о привязке пользователя к чужому коду. */
        val invited: ReferralInvited,
        /**
         * `true` — выплаты приглашающему приостановлены; тогда [maxReferrerDays]
         * возвращает null. На [maxRefereeDays] флаг не влияет.
         */
        val referrerRewardsPaused: Boolean = false,
    ) : ReferralProgram {

        /**
         * Наибольшее [ReferralReward.referrerDays] среди наград, если оно больше
         * нуля и выплаты приглашающему не приостановлены; иначе null.
         */
        val maxReferrerDays: Int?
            get() = if (referrerRewardsPaused)
                /**
                 * A pause wins over any reward table, so this gives null even when some reward has
                 * positive days. Otherwise the largest referrerDays is used: [0, 7, 3] gives 7,
                 * and [0, 0] or an empty list gives null.
                 */
                null
            else
                rewards
                    .maxOfOrNull(ReferralReward::referrerDays)
                    ?.takeIf { it > 0 }

        /** Наибольшее [ReferralReward.refereeDays] среди наград, если оно больше
         *  нуля; иначе null. */
        val maxRefereeDays: Int?
            get() = rewards.maxOfOrNull(ReferralReward::refereeDays)?.takeIf { it > 0 }

        /**
         * Бонусные дни приглашённого для тарифа [planId] (сравнение без учёта
         * регистра). null, если бонус недоступен, награды для тарифа нет или
         * число дней не больше нуля.
         */
        fun refereeBonusFor(planId: String): Int? =
            if (!invited.bonusAvailable)
                /**
                 * With no bonus available, this gives null even if a reward for the plan exists.
                 * If several rewards match the plan id, only the first one counts.
                 */
                null
            else
                rewards
                    .firstOrNull { it.planId.equals(planId, ignoreCase = true) }
                    ?.refereeDays
                    ?.takeIf { it > 0 }
    }

    /**
     * Disabled carries no data, so code, links and rewards are only read after matching Enabled.
     */
    data object Disabled : ReferralProgram
}
