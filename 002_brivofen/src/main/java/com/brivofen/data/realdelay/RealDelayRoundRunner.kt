/*
 * Builds short text forms of real-delay results: a key label and outcome counts per kind.
 */
package com.brivofen.data.realdelay

fun RealDelayKey.label(): String = "$serverId/${protocol.toPinValue()}"

private fun Map<RealDelayKey, RealDelayOutcome>.summary(): String {
  // Counts outcomes by simple class name, so a kind with no entries, or a renamed class, prints 0.
  val byKind = values.groupingBy { it::class.simpleName }.eachCount()
  return "ok=${byKind["Measured"] ?: 0} failed=${byKind["Failed"] ?: 0} " +
    "nonSuccess=${byKind["NonSuccess"] ?: 0} inconclusive=${byKind["Inconclusive"] ?: 0}"
}
