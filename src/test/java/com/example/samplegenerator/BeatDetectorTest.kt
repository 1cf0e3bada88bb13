/*
 * Checks BeatDetector on synthetic click tracks: a 20-second track at 128 BPM must read within 1
 * BPM, and an 11-second one must give no tempo.
 */
package com.example.samplegenerator

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BeatDetectorTest {
    @Test
    fun findsTempoOfClickTrack() {
        val result = BeatDetector.analyze(clickTrack(128.0, 20))
        assertEquals(128f, result.bpm, 1f)
        assertTrue(result.confidence > 0.08f)
    }

    @Test
    fun clipUnderTwelveSecondsHasNoTempo() {
        assertEquals(0f, BeatDetector.detect(clickTrack(128.0, 11)), 0f)
    }
}
