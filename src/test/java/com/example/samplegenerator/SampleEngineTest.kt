/*
 * Tests SampleEngine directly on 20 seconds of seeded stereo noise, so a capture can be compared
 * sample by sample with the track. Most tests set a track, then a loop, then start playback with
 * toggle(). The engine is released after each test.
 */
package com.example.samplegenerator

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class SampleEngineTest {
    private val context = RuntimeEnvironment.getApplication()
    private val engine = SampleEngine(context)
    // Noise below half scale, which the engine's float path gives back unchanged.
    private val noise = Random(7).let { random -> ShortArray(44_100 * 20 * 2) { random.nextInt(-12_000, 12_000).toShort() } }

    @After
    fun release() = engine.release()

    @Test
    fun loopLengthFollowsBpmAndBeats() {
        engine.setTrack(PcmTrack(noise, "noise", "", bpm = 120f))
        engine.setLoop(4)
        val state = engine.state()
        assertEquals(4, state.loopBeats)
        // 4 beats at 120 BPM: 4 × 0.5 s × 44,100 = 88,200 frames.
        assertEquals(88_200, state.loopEnd - state.loopStart)
    }

    @Test
    fun noBpmGivesNoLoopAndNoCapture() {
        engine.setTrack(PcmTrack(noise, "noise", ""))
        engine.setLoop(4)
        assertEquals(0, engine.state().loopBeats)
        // toggle() starts playback, so the refusals below are tied to the missing loop rather than
        // to a stopped deck.
        engine.toggle()
        assertFalse(engine.startContinuousCapture(File(context.filesDir, "live.wav")) {})
        assertFalse(engine.armOneLoopCapture(File(context.filesDir, "one.wav")) {})
    }

    @Test
    fun liveCaptureWritesWavWhoseHeaderMatchesItsData() {
        engine.setTrack(PcmTrack(noise, "noise", "", bpm = 120f))
        engine.setLoop(1)
        val file = File(context.filesDir, "live.wav")
        // Capture is refused while a loop is set but not playing.
        assertFalse("a loop that is not playing", engine.startContinuousCapture(file) {})
        engine.toggle()
        val saved = AtomicReference<File>()
        assertTrue(engine.startContinuousCapture(file) { saved.set(it) })
        // Waits for more than one second of captured frames.
        waitFor("captured frames") { engine.state().capturedFrames > 44_100 }
        engine.stopCapture()

        assertEquals(file, saved.get())
        assertTrue(readWav(file).size > 44_100 * 2)
    }

    @Test
    fun oneLoopCaptureHoldsExactlyOneLoopFromLoopStart() {
        engine.setTrack(PcmTrack(noise, "noise", "", bpm = 120f))
        engine.setLoop(4)
        // Moving the loop start to the middle makes the compared samples come from inside the
        // track rather than its start.
        engine.moveLoopStartFraction(0.5f)
        engine.toggle()
        val saved = AtomicReference<File>()
        assertTrue(engine.armOneLoopCapture(File(context.filesDir, "one.wav")) { saved.set(it) })
        waitFor("the one-loop capture") { saved.get() != null }

        val state = engine.state()
        val samples = readWav(saved.get())
        assertEquals(state.loopEnd - state.loopStart, samples.size / 2)
        // The first 1,000 frames of the capture must equal the track from loopStart, which shows
        // the capture began exactly at the loop start.
        assertArrayEquals(noise.copyOfRange(state.loopStart * 2, state.loopStart * 2 + 2_000), samples.copyOf(2_000))
    }

    @Test
    fun loopClippedAtTrackEndWrapsInsteadOfStopping() {
        engine.setTrack(PcmTrack(noise, "noise", "", bpm = 120f))
        engine.seek(0.99f)
        // At 0.99 of a 20-second track only 0.2 seconds remain, which is shorter than the 2-second
        // loop, so the loop is clipped at the track end.
        engine.setLoop(4)
        engine.toggle()
        Thread.sleep(1_000)
        val state = engine.state()
        assertTrue(state.playing)
        // After a second, the deck must still be playing inside the loop, having wrapped rather
        // than run off the end.
        assertTrue(state.positionFrames in state.loopStart until state.loopEnd)
    }
}
