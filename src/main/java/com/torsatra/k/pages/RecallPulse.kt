package com.torsatra.k.pages

/** 周期振荡：按周期与相位取波形值。 */
data class RecallPulse(
  /** 一圈的周期。 */
  val period: Float,
  /** 起始相位。 */
  val phase: Float,
) {
  /** 按 [seconds] 取波形值。 */
  fun at(seconds: Float): Float {
    // Period and phase come from this instance; only the time varies per call.
    return recallWave(seconds, period, phase)
  }
}
