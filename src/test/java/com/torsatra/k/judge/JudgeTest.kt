/*
 * Checks the judging code from outside the app: its built-in self-check reports, the plain prompt
 * text built from a cast, the LUNAR table against ICU's Chinese calendar, date casts outside that
 * table, and the row store's dump, parse and slice functions. The tests share only the fixed noon
 * time, so no result depends on the real clock.
 */
package com.torsatra.k.judge

import com.ibm.icu.util.ChineseCalendar
import com.ibm.icu.util.TimeZone
import com.ibm.icu.util.ULocale
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.plus
import kotlinx.datetime.DatePeriod
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class JudgeTest {
    /**
     * A fixed cast time, so each cast and its text come out the same on every run.
     */
    private val noon = LocalDateTime(2026, 10, 28, 12, 30)

    /* ---- the app's own self-checks (MainActivity logs them) ---- */

    @Test fun castSelfCheck() = assertEquals("PASS 7/7", selfCheck())

    /**
     * The whole report is the failure message, and only its start is checked, so text after the
     * count does not fail the test.
     */
    @Test fun quickReadSelfCheck() = assertTrue(quickSelfCheck(), quickSelfCheck().startsWith("QUICK OK 28/28"))

    @Test fun extrasSnapshots() = assertEquals("OK 14/14", extrasSelfCheck())

    /* ---- evidence text handed to the model ---- */

    @Test fun promptTextCarriesEveryPalaceAndTheCategoryBlock() {
        // The category comes from autoCat on the same question, so the test also checks that this
        // question leads to the 失物 block.
        val ctx = buildContext("我丢的钥匙在哪", "", autoCat("我丢的钥匙在哪"), castByNums(listOf("1", "2", "3"), 5, noon))
        val text = plainAll(ctx, buildBlocks(ctx))
        assertTrue(text.contains("【事类】失物") && text.contains("— D. 专门判据 · 失物 —"))
        // Each palace in GONG must appear with a full-width space and then the wx of its entry in
        // G.
        GONG.forEach { assertTrue(it, text.contains("· $it　${G[it]!!.wx}")) }
        // The plain text must carry no HTML tags.
        assertTrue(!text.contains("<b>") && !text.contains("<br>"))
    }

    /* ---- lunar table ---- */

    /** Each year of LUNAR against ICU's Chinese calendar: first day, leap month, month lengths. */
    @Test fun lunarTableAgreesWithIcu() {
        // The GMT zone makes an epoch-day times 86 400 000 ms fall on that same day in the
        // calendar.
        val cc = ChineseCalendar(TimeZone.GMT_ZONE, ULocale.ROOT)
        val found = mutableMapOf<Int, LunarYear>()
        var d = LocalDate(2020, 1, 1)
        var year = 0; var ny = ""; var leap = 0; var len = 0
        val days = mutableListOf<Int>()
        // A year is stored only when the next lunar year begins, so the walk runs past lunar new
        // year 2041 to close 2040. The part of 2019 before the first new year is dropped, because
        // year is still 0 then.
        while (d < LocalDate(2041, 3, 1)) {
            cc.timeInMillis = d.toEpochDays() * 86_400_000L
            if (cc.get(ChineseCalendar.DAY_OF_MONTH) == 1) {
                // The month that just ended is added before a new year can store the list, so each
                // year's last month is counted.
                if (len > 0) days += len
                len = 0
                val isLeap = cc.get(ChineseCalendar.IS_LEAP_MONTH) == 1
                if (cc.get(ChineseCalendar.MONTH) == 0 && !isLeap) {
                    if (year > 0) found[year] = LunarYear(ny, leap, days.toList())
                    // ny is the Gregorian month and day of the lunar year's first day, for example
                    // "01-25" for 2020.
                    year = d.year; ny = "%02d-%02d".format(d.monthNumber, d.dayOfMonth); leap = 0; days.clear()
                }
                // ICU's MONTH starts at 0, so adding 1 gives the leap month's number. A year with
                // no leap month keeps 0.
                if (isLeap) leap = cc.get(ChineseCalendar.MONTH) + 1
            }
            // Counts the days of the current month, today included.
            len++
            d = d.plus(DatePeriod(days = 1))
        }
        assertEquals((2020..2040).toList(), LUNAR.keys.sorted())
        for (y in 2020..2040) assertEquals("$y", found[y], LUNAR[y])
    }

    @Test fun dateOutsideTheTableGivesNull() {
        // This date is before lunar new year 2020, so it falls in lunar 2019, which the table does
        // not hold.
        assertNull(castByDate("2020-01-24", 1, noon))   // still lunar 2019
        assertNull(castByDate("2041-06-01", 1, noon))
    }

    /* ---- row storage ---- */

    @Test fun rowsRoundTrip() {
        // The rows include an empty key, quotes, a newline and an empty value, so escaping is
        // tested both ways.
        val rows = listOf(mapOf("" to "k1", "q" to "他说\"行\"\n再看", "note" to ""), mapOf("id" to "c2"))
        assertEquals(rows, parseRows(dumpRows(rows)))
        assertEquals("[]", dumpRows(emptyList()))
        // Null and empty input both give no rows.
        assertEquals(emptyList<Map<String, String>>(), parseRows(null) + parseRows(""))
        // sliceArray returns the raw JSON text of the named array, which parseRows must read back
        // as the same rows.
        assertEquals(rows, parseRows(sliceArray("""{"cases":${dumpRows(rows)},"rules":[]}""", "cases")))
        // A key that is not present gives an empty string, not an error.
        assertEquals("", sliceArray("""{"cases":[]}""", "rules"))
    }

    @Test fun malformedRowsThrow() {
        // An unclosed array, an object in place of an array, a nested object as a value, and text
        // that is not JSON must each throw.
        for (bad in listOf("[{\"q\":\"x\"", "{\"q\":\"x\"}", "[{\"q\":{\"x\":\"y\"}}]", "not json"))
            assertTrue(bad, runCatching { parseRows(bad) }.isFailure)
        // A top-level array has no keys to slice, so this must fail.
        assertTrue(runCatching { sliceArray("[]", "cases") }.isFailure)
    }
}
