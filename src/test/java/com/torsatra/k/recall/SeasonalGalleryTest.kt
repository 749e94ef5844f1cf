package com.torsatra.k.recall

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The seasonal gallery's frames (the sky of 回观). */
class SeasonalGalleryTest {
    /** 大雪: the near snow (the fainter layer) is drawn in front and settles on its 2.32 s clock, before the far one. */
    @Test
    fun heavySnowNearLayerIsInFrontAndSettlesFirst() {
        val at = galleryFrame("大雪", 390f, 844f, 2.32f, 0f, false)
        val end = galleryFrame("大雪", 390f, 844f, 2.32f, 0f, true)
        assertTrue(end.toString(), (end[2] as SeasonalPhoto).alpha < (end[1] as SeasonalPhoto).alpha)
        assertEquals(end[2], at[2])
        assertNotEquals(end[1], at[1])
    }
}
