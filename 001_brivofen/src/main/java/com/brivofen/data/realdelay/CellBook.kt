package com.brivofen.data.realdelay

import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update

/**
 * Проекция [RealDelayTracker.results] в плоскость значений ячеек UI.
 *
 * Ключи вне замера ([TargetSet.coldIds]) получают [RealDelayCell.Excluded],
 * цели замера — значение по свежему журналу.
 */
internal class CellBook(private val tracker: RealDelayTracker) {

    private val _cells =
        MutableStateFlow<Map<String, RealDelayCell>>(emptyMap())
    val cells: StateFlow<Map<String, RealDelayCell>> = _cells.asStateFlow()

    private val targets = MutableStateFlow<TargetSet?>(null)

    /**
     * Адреса, отмеченные недостижимыми. Без записи в журнале такие цели
     * показываются как [RealDelayCell.Unavailable], а не [RealDelayCell.Pending].
     */
    private val unavailable = MutableStateFlow<Set<String>>(emptySet())

    /** Принять новый набор целей; из недостижимых остаются только адреса,
     *  входящие в его ordered. */
    fun adopt(set: TargetSet) {
        targets.value = set
        val live = set.ordered.mapTo(HashSet()) { it.id }
        // Only marks for ids still in ordered are kept, so a target that is dropped and later
        // re-added starts as Pending rather than Unavailable.
        unavailable.update { it.filterTo(HashSet()) { id -> id in live } }
    }

    /** Отметить адрес недостижимым. */
    fun markUnavailable(serverId: String) {
        unavailable.update { it + serverId }
    }

    /** Снять отметку недостижимости. `true` — адрес был отмечен. */
    fun markKeyed(serverId: String): Boolean {
        // getAndUpdate returns the set as it was before removal, so the result shows whether the
        // id was marked; an unmarked id gives false.
        val lifted = unavailable.getAndUpdate { it - serverId }
        return serverId in lifted
    }

    /** Собрать карту заново по снимку журнала. */
    fun publish() {
        // Until the first adopt there are no targets, and the map stays as it is.
        val set = targets.value ?: return
        _cells.update {
            val results = tracker.results.value
            val fenced = unavailable.value
            buildMap {
                // Cold ids are written first, so an id that is also in ordered or xdrive ends up
                // with that target's cell.
                for (id in set.coldIds) put(id, RealDelayCell.Excluded)
                for (server in set.ordered) put(server.id, cellOf(server, results, fenced))
                // xdrive-ячейка пишется только при наличии результата: Pending
                // не затирает уже выставленное значение.
                for (server in set.xdrive) {
                    // Unavailable marks do not apply to xdrive targets, so they never become
                    // Unavailable.
                    cellOf(server, results, emptySet())
                        .takeIf { it != RealDelayCell.Pending }
                        ?.let { put(server.id, it) }
                }
            }
        }
    }

    /** Покрытие: число целей со значением и общее число целей. */
    fun coverage(): Pair<Int, Int> {
        val set = targets.value ?: return 0 to 0
        val cells = _cells.value
        // Only Value counts; Failed, Unavailable and Pending do not. An empty ordered list gives 0
        // to 0.
        val verified = set.ordered.count { cells[it.id] is RealDelayCell.Value }
        return verified to set.ordered.size
    }

    private fun cellOf(
        target: SweepTarget,
        results: Map<RealDelayKey, RealDelayEntry>,
        fenced: Set<String>,
    ): RealDelayCell {
        // Берётся самая свежая отображаемая запись по ногам цели, не старше 2ч 3мин.
        val latest = target.legs
            .mapNotNull { results[RealDelayKey(target.id, it)] }
            .filter { it.at.elapsedNow() <= 7_380_000L.toDuration(DurationUnit.MILLISECONDS) && it.outcome.isDisplayed }
            .minByOrNull { it.at.elapsedNow() }
        return if (latest != null) {
            // Any displayed outcome other than Measured, including a systemic Inconclusive, shows
            // as Failed.
            when (val o = latest.outcome) {
                is RealDelayOutcome.Measured -> RealDelayCell.Value(o.warmMs)
                else -> RealDelayCell.Failed
            }
        } else {
            // This covers targets with no entry, with only stale entries, or with only
            // non-systemic Inconclusive entries.
            if (target.id in fenced) RealDelayCell.Unavailable else RealDelayCell.Pending
        }
    }

    // Inconclusive показывается только при системной причине.
    private val RealDelayOutcome.isDisplayed: Boolean
        get() = this !is RealDelayOutcome.Inconclusive ||
            reason == InconclusiveReason.SYSTEMIC

}
