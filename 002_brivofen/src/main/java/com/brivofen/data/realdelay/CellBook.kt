package com.brivofen.data.realdelay

import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update

/**
 * Сводит замеры трекера и текущий набор целей в клетки списка серверов.
 */
internal class CellBook(private val tracker: RealDelayTracker) {
    private val _cells = MutableStateFlow<Map<String, RealDelayCell>>(emptyMap())
    val cells: StateFlow<Map<String, RealDelayCell>> = _cells.asStateFlow()

    // null до первого набора: пока его нет, publish ничего не делает.
    private val targets = MutableStateFlow<TargetSet?>(null)

    // Серверы, помеченные недоступными (без ключа).
    private val unavailable = MutableStateFlow<Set<String>>(emptySet())

    /** Новый набор заменяет старый целиком. */
    fun adopt(set: TargetSet) {
        targets.value = set
        // Пометка «недоступен» остаётся только у серверов из нового набора.
        val live = set.ordered.mapTo(hashSetOf()) { it.id }
        // Marks {a, b} with a new set of {b, c} become {b}. The cells are not rebuilt here.
        unavailable.update { ids -> ids.filterTo(hashSetOf()) { it in live } }
    }

    /** Помечает сервер недоступным. */
    fun markUnavailable(serverId: String) = unavailable.update { it + serverId }

    /**
     * Снимает с сервера пометку «недоступен». Возвращает, была ли она.
     */
    fun markKeyed(serverId: String): Boolean {
        // getAndUpdate returns the set before removal, so this is true only if the id was marked.
        val wasUnavailable = unavailable.getAndUpdate { it - serverId }.contains(serverId)
        return wasUnavailable
    }

    /** Сбрасывает все пометки «недоступен» и пересобирает клетки. */
    fun clear() {
        unavailable.value = emptySet()
        publish()
    }

    /**
     * Проецирует замеры и набор целей в клетки и коммитит: холодные — [RealDelayCell.Excluded],
     * упорядоченные — по замерам, xdrive — только если клетка не [RealDelayCell.Pending].
     */
    fun publish() {
        val set = targets.value ?: return
        // update may rerun this block on contention, so results and marks are read inside it and
        // each retry sees current values.
        _cells.update {
            val results = tracker.results.value
            val blocked = unavailable.value
            buildMap {
                set.coldIds.forEach { put(it, RealDelayCell.Excluded) }
                // Ordered targets are put after cold ones, so an id in both gets the ordered cell.
                set.ordered.forEach { put(it.id, cellOf(it, results, blocked)) }
                // Для xdrive пометки «недоступен» не учитываются.
                set.xdrive.forEach { target ->
                    val cell = cellOf(target, results, emptySet())
                    // An xdrive target with nothing to show is skipped rather than written as
                    // Pending, so an earlier cell with the same id stays.
                    if (cell != RealDelayCell.Pending) put(target.id, cell)
                }
            }
        }
    }

    /**
     * Возвращает (проверено, всего). Проверенной считается цель, у которой клетка — значение,
     * либо хотя бы одна нога недавно дала подтверждённый отказ.
     */
    fun coverage(): Pair<Int, Int> {
        val set = targets.value ?: return 0 to 0
        val cells = _cells.value
        val results = tracker.results.value
        val checked = set.ordered.count { target ->
            cells[target.id] is RealDelayCell.Value || target.legs.any { leg ->
                val entry = results[RealDelayKey(target.id, leg)]
                // Only a confirmed Failed outcome within the same age window as cellOf counts.
                entry != null && entry.confirmedFailure &&
                    entry.outcome is RealDelayOutcome.Failed &&
                    entry.at.elapsedNow() <= 7_380_000L.milliseconds
            }
        }
        // The total counts only ordered targets, not cold or xdrive ones.
        return checked to set.ordered.size
    }

    private fun cellOf(
        target: SweepTarget,
        results: Map<RealDelayKey, RealDelayEntry>,
        blocked: Set<String>,
    ): RealDelayCell {
        val legs = target.legs.mapNotNull { results[RealDelayKey(target.id, it)] }
        val displayable = legs.filter {
            it.at.elapsedNow() <= 7_380_000L.milliseconds && it.outcome.isDisplayed()
        }
        // Сначала самый свежий измеренный замер не старше 15 минут, иначе самый свежий показываемый.
        val warm = displayable
            .filter { it.outcome is RealDelayOutcome.Measured && it.at.elapsedNow() <= 900_000L.milliseconds }
            .minByOrNull { it.at.elapsedNow() }
            ?: displayable.minByOrNull { it.at.elapsedNow() }
        // A fresh displayable leg wins over the unavailable mark, so Unavailable shows only when
        // there is none.
        return when {
            // Всё, кроме измеренного замера, показывается как сбой.
            warm != null -> (warm.outcome as? RealDelayOutcome.Measured)?.let { RealDelayCell.Value(it.warmMs) }
                ?: RealDelayCell.Failed
            target.id in blocked -> RealDelayCell.Unavailable
            else -> RealDelayCell.Pending
        }
    }

    // Неопределённый исход показывается только при системной причине.
    private fun RealDelayOutcome.isDisplayed(): Boolean =
        this !is RealDelayOutcome.Inconclusive || reason == InconclusiveReason.SYSTEMIC
}
