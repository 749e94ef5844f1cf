/*
 * Maps an instant to one of 24 solar-term themes. Inside the range the table covers, recallSeason
 * takes the most recent term start from the sorted recallTermTimes list. Outside that range, it
 * estimates the Sun's apparent ecliptic longitude and splits it into 15° sectors. Both paths index
 * recallSeasons, so its order, which starts at 春分, must match the (i + 19) % 24 mapping.
 */
package com.torsatra.k.pages

import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.sin
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.UtcOffset
import kotlinx.datetime.toInstant

/**
 * One solar term: its name, a tagline, a mood key and four Long values written in 0xAARRGGBB form.
 */
data class RecallSeason(
    val term: String,
    val tagline: String,
    val mood: String,
    val ink: Long,
    val accent: Long,
    val second: Long,
    val glow: Long,
)

// 按太阳黄经每 15° 一个节气，自春分起排列
private val recallSeasons = listOf(
    RecallSeason("春分", "昼夜平分", "ink", 0xFF132B26, 0xFFBCE6AC, 0xFF69A78B, 0xFF366753),
    RecallSeason("清明", "万物清明", "dew", 0xFF122925, 0xFFBED7BD, 0xFF64A499, 0xFF396960),
    RecallSeason("谷雨", "雨生百谷", "rain", 0xFF142824, 0xFFCBD59D, 0xFF60ABA6, 0xFF42684B),
    RecallSeason("立夏", "万物并秀", "ink", 0xFF14291E, 0xFFD2E7A7, 0xFF84AD63, 0xFF335D40),
    RecallSeason("小满", "青穗初盈", "dew", 0xFF222C18, 0xFFECE497, 0xFF9DB064, 0xFF576D36),
    RecallSeason("芒种", "风吹麦浪", "grain", 0xFF302A17, 0xFFF0CD83, 0xFFC5A45F, 0xFF76653A),
    RecallSeason("夏至", "昼长至极", "sun", 0xFF302019, 0xFFFFE08B, 0xFFE2995D, 0xFF8D5034),
    RecallSeason("小暑", "温风初至", "sun", 0xFF30201C, 0xFFFFD294, 0xFFDF8A67, 0xFF8B453A),
    RecallSeason("大暑", "流火盛时", "sun", 0xFF311D1E, 0xFFFFC47F, 0xFFE77760, 0xFF923B36),
    RecallSeason("立秋", "一叶知秋", "grain", 0xFF2D271B, 0xFFEFC68A, 0xFF9AA371, 0xFF655C3B),
    RecallSeason("处暑", "暑气渐收", "dew", 0xFF242B26, 0xFFDED0A4, 0xFF8FAFA3, 0xFF4D6451),
    RecallSeason("白露", "露凝为白", "dew", 0xFF1C2B2C, 0xFFD4E3D8, 0xFF91B6B0, 0xFF435E5B),
    RecallSeason("秋分", "秋色平分", "grain", 0xFF2B2622, 0xFFDFC996, 0xFFB3886A, 0xFF705642),
    RecallSeason("寒露", "清露微寒", "dew", 0xFF202731, 0xFFDCE2D4, 0xFF94A8BC, 0xFF414F70),
    RecallSeason("霜降", "霜色入林", "frost", 0xFF28252F, 0xFFE9DEDA, 0xFFA8A9CC, 0xFF615368),
    RecallSeason("立冬", "万物渐藏", "ink", 0xFF172431, 0xFFC8DDD9, 0xFF819EAD, 0xFF38536A),
    RecallSeason("小雪", "雪意初临", "frost", 0xFF141D30, 0xFFDCE5FB, 0xFF93B6E3, 0xFF47628F),
    RecallSeason("大雪", "雪满长空", "frost", 0xFF1B2231, 0xFFEDF0FF, 0xFFA4B4D2, 0xFF576782),
    RecallSeason("冬至", "长夜向明", "sun", 0xFF262432, 0xFFF6DFAB, 0xFF928BAD, 0xFF6A5278),
    RecallSeason("小寒", "霜月初深", "frost", 0xFF1A2536, 0xFFE0E7F2, 0xFF97B7C5, 0xFF425A7C),
    RecallSeason("大寒", "岁寒将尽", "frost", 0xFF20283A, 0xFFECEDF4, 0xFFA5A3C4, 0xFF52597B),
    RecallSeason("立春", "草木知春", "ink", 0xFF1E3027, 0xFFC8DBA5, 0xFF82B596, 0xFF486D55),
    RecallSeason("雨水", "春雨润物", "rain", 0xFF192B2E, 0xFFC7E0CC, 0xFF74ACB2, 0xFF43706D),
    RecallSeason("惊蛰", "春雷始鸣", "rain", 0xFF212839, 0xFFD8D8B7, 0xFFA39DC4, 0xFF545E7E),
)

// 各年 24 个交节时刻（UTC+8，MMddHHmm），每年首项为小寒
private val hko = mapOf(
    2024 to "01060449 01202207 02041627 02191213 03051023 03201106 04041502 04192200 05050810 05202100 06051210 06210451 07062220 07221544 08070809 08222255 09071111 09222044 10080300 10230615 11070620 11220356 12062317 12211721",
    2025 to "01051033 01200400 02032210 02181807 03051607 03201701 04042049 04200356 05051357 05210255 06051757 06211042 07070405 07222129 08071352 08230434 09071652 09230219 10080841 10231151 11071204 11220936 12070505 12212303",
    2026 to "01051623 01200945 02040402 02182352 03052159 03202246 04050240 04200939 05051949 05210837 06052348 06211625 07070957 07230313 08071943 08231019 09072241 09230805 10081429 10231738 11071752 11221523 12071053 12220450",
    2027 to "01052210 01201530 02040946 02190533 03060340 03210425 04050817 04201518 05060125 05211418 06060526 06212211 07071537 07230905 08080127 08231614 09080428 09231402 10082017 10232333 11072339 11222116 12071638 12221042",
    2028 to "01060355 01202122 02041531 02191126 03050925 03201017 04041403 04192109 05050712 05202010 06051116 06210402 07062130 07221454 08070721 08222201 09071022 09221945 10080209 10230513 11070527 11220254 12062225 12211620",
)

// 交节时刻与对应节气下标，按时刻升序
private val recallTermTimes: List<Pair<Instant, Int>> by lazy {
    // Flattens the entries for every year and sorts them by instant, so that lastOrNull below
    // finds the latest start.
    hko.flatMap { (year, packed) ->
        packed.split(" ").mapIndexed { i, s ->
            fun part(at: Int) = s.substring(at, at + 2).toInt()
            // Reads each token as MMddHHmm at UTC+8. Position i maps to (i + 19) % 24, so i = 0
            // gives 19 (小寒) and i = 5 wraps round to 0 (春分).
            LocalDateTime(year, part(0), part(2), part(4), part(6)).toInstant(UtcOffset(hours = 8)) to (i + 19) % 24
        }
    }.sortedBy { it.first }
}

// 表内年份按交节时刻查表，其余年份按太阳视黄经估算
fun recallSeason(instant: Instant): RecallSeason {
    // Converts degrees to radians before taking the sine.
    fun sinDeg(deg: Double) = sin(deg * PI / 180)

    val ms = instant.toEpochMilliseconds()
    // Instants between these bounds are looked up in the table; all others use the longitude
    // estimate below.
    if (ms >= 1704038400000L && ms < 1861891200000L) {
        // Index 18 (冬至) is used for instants earlier than the first entry in the table.
        val index = recallTermTimes.lastOrNull { it.first <= instant }?.second ?: 18
        return recallSeasons[index]
    }
    // Julian centuries since J2000.0: dividing ms by 8.64E7 gives days, adding 2440587.5 gives the
    // Julian Day, then subtracting 2451545 and dividing by 36525 converts to centuries.
    val t = (ms / 8.64E7 + 2440587.5 - 2451545) / 36525
    // Mean anomaly of the Sun, in degrees.
    val m = (35999.05029 - 0.0001537 * t) * t + 357.52911
    // Mean longitude plus the equation of centre, minus aberration and a nutation term. The result
    // is in degrees and not yet reduced to 0–360.
    val longitude = (0.0003032 * t + 36000.76983) * t + 280.46646 +
        ((1.914602 - (1.4e-5 * t + 0.004817) * t) * sinDeg(m) +
            (0.019993 - 0.000101 * t) * sinDeg(2 * m) +
            sinDeg(m * 3) * 0.000289) - 0.00569 - sinDeg(125.04 - t * 1934.136) * 0.00478
    // Kotlin's % keeps the sign, so adding 360 and applying % again puts the value in [0, 360).
    // For example, −10° becomes 350°, giving index 23 (惊蛰), and 95° gives index 6 (夏至).
    return recallSeasons[floor((longitude % 360 + 360) % 360 / 15).toInt()]
}
