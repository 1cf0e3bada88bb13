/*
 * Drives MainActivity under Robolectric as a user would. The tests click buttons, feed picker
 * results back through the shadow activity, and use waitFor to run the main looper until
 * background loading or engine output shows on screen. Tracks are synthetic click tracks served as
 * raw audio, so their BPM is known in advance. Assertions read both the visible text and
 * activity.engine.state().
 */
package com.example.samplegenerator

import android.app.Activity
import android.content.Intent
import android.media.MediaFormat
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Button
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
    }

    @After
    fun leave() {
        // leavingDuringCaptureClosesIt destroys the activity itself, so teardown runs only when
        // the activity is still alive.
        if (!activity.isDestroyed) controller.pause().stop().destroy()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id)!!.text.toString()

    /**
     * performClick returns true only when a click listener is attached, so this also checks that
     * the button is wired.
     */
    private fun click(id: Int) = assertTrue(activity.findViewById<Button>(id)!!.performClick())

    /** Picks [uri] in the system picker and waits until the screen has dealt with it. */
    private fun pick(uri: Uri) {
        click(R.id.loadButton)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        assertEquals("audio/*", request.intent.type)
        // receiveResult calls onActivityResult at once, and that sets "Loading…" before the
        // background decode starts. The wait below ends when the decode thread posts its outcome.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitFor("the track to load") { text(R.id.status) != "Loading…" }
    }

    private fun loadBeat(seconds: Int = 20): Uri =
        Uri.parse("content://tracks/beat.raw").also {
            // By default this is 20 seconds at 120 BPM.
            serveRawTrack(it, clickTrack(120.0, seconds), 44_100, 2)
            pick(it)
        }

    /** Waits for the status to name the saved sample, and returns its file. */
    private fun savedSample(): File {
        waitFor("the saved name") { text(R.id.status).startsWith("Saved sample-") }
        // "Music" names the same directory as Environment.DIRECTORY_MUSIC, which newSampleFile
        // uses.
        return File(activity.getExternalFilesDir("Music"), text(R.id.status).removePrefix("Saved "))
    }

    private fun playLoop() {
        loadBeat()
        // The loop is set only after loading, because setting a loop needs the detected BPM.
        click(R.id.loop4)
        click(R.id.playButton)
    }

    @Test
    fun startsAskingForTrack() {
        assertEquals("Load a track to begin", text(R.id.status))
        assertEquals(R.style.Theme_SampleGenerator, shadowOf(activity).callGetThemeResId())
    }

    @Test
    fun loadsTrackAndShowsTitleBpmAndTime() {
        loadBeat()
        assertEquals("Loaded", text(R.id.status))
        assertEquals("beat", text(R.id.trackText))
        assertEquals(120f, text(R.id.bpmText).substringBefore(" BPM").toFloat(), 1f)
        // A 20-second track shows as 0:20 while the position is still 0.
        assertEquals("0:00 / 0:20", text(R.id.timeText))
        assertEquals(120f, activity.engine.state().bpm, 1f)
    }

    @Test
    fun fileWithoutAudioShowsDecoderMessage() {
        val uri = Uri.parse("content://tracks/video.mp4")
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(activity, uri), MediaFormat.createVideoFormat("video/avc", 320, 240), ByteArray(16))
        pick(uri)
        assertEquals("No audio track was found in this file", text(R.id.status))
    }

    @Test
    fun playPausesAndStopReturnsToStart() {
        click(R.id.playButton)
        // With no track loaded, play is refused.
        assertEquals("Load a track first", text(R.id.status))

        // A loop keeps the deck playing, however fast the engine runs here.
        playLoop()
        assertEquals("Pause", text(R.id.playButton))
        waitFor("playback to move") { activity.engine.state().positionFrames > 0 }
        click(R.id.stopButton)
        assertEquals("Play", text(R.id.playButton))
        // Stop rewinds to frame 0 as well as pausing.
        assertEquals(0, activity.engine.state().positionFrames)
    }

    @Test
    fun seekBarMovesPlaybackAndFollowsIt() {
        loadBeat()
        val seek = activity.findViewById<SeekBar>(R.id.seek)!!
        // Calls the listener directly with fromUser true. With the bar's max of 1000, progress 500
        // is half the track, and the wait below lets refresh() write 500 back.
        shadowOf(seek).onSeekBarChangeListener.onProgressChanged(seek, 500, true)
        assertEquals(0.5f, activity.engine.state().getProgress(), 0.001f)
        waitFor("the time to follow") { text(R.id.timeText) == "0:10 / 0:20" }
        assertEquals(500, seek.progress)
    }

    @Test
    fun tempoBarSetsRateAndEffectiveBpm() {
        loadBeat()
        // Setting progress from code fires the tempo listener, since that listener does not check
        // fromUser. The rate becomes 1.5, and 1.5 × 120 BPM = 180.
        activity.findViewById<SeekBar>(R.id.tempoSeek)!!.progress = 100
        assertEquals(1.5f, activity.engine.state().rate, 0f)
        assertEquals(180f, text(R.id.bpmText).substringBefore(" BPM").toFloat(), 1.5f)
    }

    @Test
    fun keyLockSwitchTurnsEngineKeyLockOff() {
        val keyLock = activity.findViewById<Switch>(R.id.keyLock)!!
        // The switch starts checked, and the engine's key lock starts on.
        assertTrue(keyLock.isChecked && activity.engine.state().keyLock)
        keyLock.performClick()
        assertFalse(activity.engine.state().keyLock)
    }

    @Test
    fun loopButtonsSetAndClearLoops() {
        click(R.id.loop4)
        // Before a track is loaded, no BPM is known.
        assertEquals("No BPM is known, so no loop can be set", text(R.id.status))

        loadBeat()
        click(R.id.loop16)
        assertEquals(16, activity.engine.state().loopBeats)
        click(R.id.loopOff)
        assertEquals(0, activity.engine.state().loopBeats)
    }

    @Test
    fun waveformTouchMovesLoopOrSeeks() {
        loadBeat()
        val waveform = activity.findViewById<WaveformView>(R.id.waveform)!!
        fun touch(fraction: Float) {
            val time = SystemClock.uptimeMillis()
            // Only ACTION_DOWN is sent, and the view reports that event at once.
            waveform.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, waveform.width * fraction, 10f, 0))
        }
        touch(0.25f)
        assertEquals(0.25f, activity.engine.state().getProgress(), 0.01f)

        click(R.id.loop4)
        touch(0.5f)
        val state = activity.engine.state()
        // 88,200 frames is four beats at 120 BPM (4 × 22,050). The assertion expects the fraction
        // to be taken over the starts that still leave room for the loop: 0.5 × (882,000 − 88,200)
        // = 396,900, within 400 frames. Playback also jumps to the new start.
        assertEquals((state.totalFrames - 88_200) / 2f, state.loopStart.toFloat(), 400f)
        assertEquals(state.loopStart, state.positionFrames)
    }

    @Test
    fun liveCaptureNeedsPlayingLoopAndSavesWav() {
        click(R.id.liveCaptureButton)
        // With no track loaded, there is no loop to capture.
        assertEquals("Capture needs a loop that is playing", text(R.id.status))

        playLoop()
        click(R.id.liveCaptureButton)
        assertEquals("Stop live", text(R.id.liveCaptureButton))
        waitFor("captured frames") { activity.engine.state().capturedFrames > 0 }
        click(R.id.liveCaptureButton)
        // readWav also checks that the header sizes match the file length, which shows that
        // stopping rewrote the header.
        assertTrue(readWav(savedSample()).isNotEmpty())
    }

    @Test
    fun oneLoopCaptureSavesOneLoopOrCancels() {
        // The engine runs at CPU speed here: a 16 s loop keeps the first loop start after the cancel.
        loadBeat(40)
        // 32 beats at 120 BPM is 16 seconds, or 705,600 frames.
        click(R.id.loop32)
        click(R.id.playButton)
        click(R.id.oneLoopButton)
        assertEquals("Armed: cancel", text(R.id.oneLoopButton))
        click(R.id.oneLoopButton)
        // Cancelling while armed returns the engine to "OFF".
        assertEquals("OFF", activity.engine.state().captureMode)

        click(R.id.oneLoopButton)
        val file = savedSample()
        val state = activity.engine.state()
        // The saved file holds exactly one loop: loopEnd − loopStart frames, at two samples each.
        assertEquals(state.loopEnd - state.loopStart, readWav(file).size / 2)
    }

    @Test
    fun leavingDuringCaptureClosesIt() {
        playLoop()
        click(R.id.liveCaptureButton)
        controller.pause().stop().destroy()
        // Destroying the screen during a capture must leave captureMode at "OFF".
        assertEquals("OFF", activity.engine.state().captureMode)
    }
}
