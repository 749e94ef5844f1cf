/*
 * Holds one period's marks and counts; total is the mark count, and range joins both inclusive
 * bounds as localized dates.
 */
package com.torsatra.k.pages

import kotlinx.datetime.LocalDate

data class RecallSummary(
  val start: LocalDate,
  val endInclusive: LocalDate,
  val dayCount: Int,
  val categories: List<RecallCategory>,
  val noted: Int,
  val marks: List<RecallMark>
) {
  val total: Int get() = marks.size
  private fun LocalDate.localLabel(): String = "${year} 年 ${monthNumber} 月 ${dayOfMonth} 日"
  val range: String get() = "${start.localLabel()} 至 ${endInclusive.localLabel()}"
}
