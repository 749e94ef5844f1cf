/*
 * Summarizes string-keyed rows over a Monday-based week or a calendar month and decides whether a
 * reminder is due. buildRecallSummary filters and dedupes the rows and turns each into a day
 * offset. pendingRecallReminder uses it to confirm that a candidate period has marks. recallTrace
 * ranks each mark within its day, category cluster and note state.
 */
package com.torsatra.k.pages

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime

const val RECALL_HINT_MS = 5200
const val RECALL_OFFER_MS = 8000
const val RECALL_TRACE_MAX = 72

/**
 * Matches a leading yyyy-MM-dd only when followed by the end, a space or T, so both
 * 2024-03-15T10:00 and 2024-03-15 10:00 yield the date.
 */
private val recallDatePattern = Regex("^\\d{4}-\\d{2}-\\d{2}(?=$|[ T])")
internal fun LocalDate.step(days: Int): LocalDate = LocalDate.fromEpochDays(toEpochDays() + days)
fun recallReminderWindow(now: LocalDateTime, monthly: Boolean): RecallReminderPeriod? {
  val today = now.date
  // Monday's ordinal is 0, so a Friday (ordinal 4) steps back four days to its week's Monday.
  val start = if (monthly) LocalDate(today.year, today.monthNumber, 1)
  else today.step(-today.dayOfWeek.ordinal)
  val endExclusive = if (monthly) {
    if (today.monthNumber == 12) LocalDate(today.year + 1, 1, 1)
    else LocalDate(today.year, today.monthNumber + 1, 1)
  } else start.step(7)
  // On a period's first day the anchor is the previous period's last day; otherwise it is the
  // current period's last day.
  val anchor = if (today == start) start.step(-1) else endExclusive.step(-1)
  val period = RecallReminderPeriod(anchor, monthly)
  return period.takeIf { it.covers(now) }
}

fun pendingRecallReminder(
  rows: List<Map<String, String>>, now: LocalDateTime,
  lastWeekShown: LocalDate?, lastMonthShown: LocalDate?
): RecallReminderPeriod? {
  // The monthly window is checked first, so when a month and a week are both due, the month is
  // returned.
  for (monthly in listOf(true, false)) {
    val period = recallReminderWindow(now, monthly) ?: continue
    val shown = if (monthly) lastMonthShown else lastWeekShown
    if (shown == null || shown < period.anchor) {
      if (buildRecallSummary(rows, period.anchor, monthly).total > 0) return period
    }
  }
  return null
}

fun buildRecallSummary(rows: List<Map<String, String>>, today: LocalDate, monthly: Boolean): RecallSummary {
  val start = if (monthly) LocalDate(today.year, today.monthNumber, 1)
  else today.step(-today.dayOfWeek.ordinal)
  val endExclusive = if (monthly) {
    if (today.monthNumber == 12) LocalDate(today.year + 1, 1, 1)
    else LocalDate(today.year, today.monthNumber + 1, 1)
  } else start.step(7)
  val origin = start.toEpochDays()
  val seen = mutableSetOf<String>()
  val marks = mutableListOf<RecallMark>()
  for (row in rows) {
    if (row["deleted"]?.isNotEmpty() == true) continue
    val date = recallDatePattern.find(row["t"].orEmpty().trim())?.value
      ?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: continue
    if (date < start || date >= endExclusive) continue
    val id = row["id"].orEmpty().trim()
    // Rows with a blank id are never deduplicated; when an id repeats, only its first row counts.
    if (id.isNotEmpty() && !seen.add(id)) continue
    // Day is the offset from the period start; March 15 in a March period is day 14.
    marks += RecallMark(date.toEpochDays() - origin, row["cat"].orEmpty().trim().ifEmpty { "未分类" }, !row["note"].isNullOrBlank())
  }
  val categories = marks.groupingBy { it.category }.eachCount()
    .map { RecallCategory(it.key, it.value) }
    .sortedWith(compareByDescending<RecallCategory> { it.count }.thenBy { it.label })
  return RecallSummary(start, endExclusive.step(-1), endExclusive.toEpochDays() - origin, categories, marks.count { it.noted }, marks)
}

fun recallTrace(summary: RecallSummary): RecallTrace {
  val total = summary.categories.size
  // At most nine clusters; with more categories the rest share one trailing cluster.
  val labels = summary.categories.take(if (total > 9) 8 else 9).map { it.label }
  val clusters = labels.size + if (total > 9) 1 else 0
  var marks = summary.marks.sortedBy { it.day }
  if (marks.size > RECALL_TRACE_MAX) {
    // Evenly sample the sorted marks down to the trace limit.
    val sampled = marks
    // Takes index floor((i + 0.5) * n / 72); with 144 marks, i = 0 takes index 1 and i = 71 takes
    // index 143.
    marks = List(RECALL_TRACE_MAX) { sampled[((it + 0.5) * sampled.size / RECALL_TRACE_MAX).toInt()] }
  }
  val dayCounts = IntArray(summary.dayCount)
  val clusterCounts = IntArray(clusters)
  val noteCounts = IntArray(2)

  data class Ranked(val d: Int, val c: Int, val s: Int, val dr: Int, val cr: Int, val sr: Int)

  val ranked = marks.map { mark ->
    val day = mark.day
    val cluster = labels.indexOf(mark.category).takeIf { it >= 0 } ?: (clusters - 1)
    val state = if (mark.noted) 0 else 1
    // The post-increments give each point its zero-based rank within its group, and after the loop
    // the arrays hold the group sizes.
    Ranked(day, cluster, state, dayCounts[day]++, clusterCounts[cluster]++, noteCounts[state]++)
  }
  val points = ranked.map {
    RecallTracePoint(it.d, it.dr, dayCounts[it.d], it.c, it.cr, clusterCounts[it.c], it.s, it.sr, noteCounts[it.s])
  }
  return RecallTrace(points, clusters)
}
