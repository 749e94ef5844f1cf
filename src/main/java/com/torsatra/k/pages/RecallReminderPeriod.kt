/*
 * Models a weekly or monthly reminder window anchored on a date, and says whether a time falls
 * inside it and what it is called.
 */
package com.torsatra.k.pages

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime

data class RecallReminderPeriod(
    val anchor: LocalDate,
    val monthly: Boolean,
){
    // 锚定日 21 点起至次日结束
    fun covers(now: LocalDateTime): Boolean {
        if (now.date == anchor && now.hour >= 21) return true
        val next = anchor.step(1)
        return now.date == next
    }

    fun label(on: LocalDate): String {
        // Any date after the anchor reads as the previous period (上); the anchor date or earlier
        // reads as the current one (本).
        val head = if (on > anchor) "上" else "本"
        return "$head${if (monthly) "月" else "周"}"
    }
}
