package com.torsatra.k.pages

/** 提醒横幅的状态：所处提醒周期及是否显示提示。 */
data class RecallBannerPhase(val period: RecallReminderPeriod, val hint: Boolean = false)
