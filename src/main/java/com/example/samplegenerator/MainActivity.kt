/*
 * Runs the app's single screen. A track picked in the system document picker is decoded and
 * beat-analysed on a background thread, then handed to SampleEngine and WaveformView on the main
 * thread. Every button, bar and waveform touch calls into the engine and then refresh(), which
 * reads one state() snapshot and updates the labels, seek bar and waveform from it. A main-looper
 * Runnable repeats refresh() every REFRESH_MS while the screen is resumed, so playback progress
 * shows without any input. Captures report their saved files through onSaved, and onDestroy
 * releases the engine.
 */
package com.example.samplegenerator

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.CompoundButton
import android.widget.SeekBar
import android.widget.TextView
import java.io.File
import java.util.Locale

/**
 * The one screen: loads a track, plays it on the engine's deck and records its loops.
 */
class MainActivity : Activity() {
    companion object {
        /**
         * Request code matched in onActivityResult, so results of any other request are ignored
         * there.
         */
        private const val PICK_AUDIO = 1
        private const val REFRESH_MS = 100L
    }

    /**
     * Internal visibility lets MainActivityTest read activity.engine.state() directly.
     */
    internal lateinit var engine: SampleEngine
    private lateinit var trackText: TextView
    private lateinit var bpmText: TextView
    private lateinit var timeText: TextView
    private lateinit var status: TextView
    private lateinit var waveform: WaveformView
    private lateinit var seek: SeekBar
    private lateinit var playButton: Button
    private lateinit var liveCaptureButton: Button
    private lateinit var oneLoopButton: Button
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself after each refresh, so the single post in onResume yields a refresh every
     * 100 ms until onPause removes it.
     */
    private val refresher = object : Runnable {
        override fun run() {
            refresh()
            handler.postDelayed(this, REFRESH_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The engine is built before any listener is attached, because every listener below and
        // refresh() call into it.
        engine = SampleEngine(this)
        trackText = findViewById(R.id.trackText)!!
        bpmText = findViewById(R.id.bpmText)!!
        timeText = findViewById(R.id.timeText)!!
        status = findViewById(R.id.status)!!
        waveform = findViewById(R.id.waveform)!!
        seek = findViewById(R.id.seek)!!
        playButton = findViewById(R.id.playButton)!!
        liveCaptureButton = findViewById(R.id.liveCaptureButton)!!
        oneLoopButton = findViewById(R.id.oneLoopButton)!!
        status.text = "Load a track to begin"

        findViewById<Button>(R.id.loadButton)!!.setOnClickListener {
            // CATEGORY_OPENABLE asks only for documents that can be opened as a stream, and the
            // audio type narrows the picker further. The result comes back to onActivityResult
            // under PICK_AUDIO.
            val pick = Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("audio/*")
            startActivityForResult(pick, PICK_AUDIO)
        }
        playButton.setOnClickListener {
            // A totalFrames of 0 means no track is loaded, so play is refused with a message
            // instead of toggling an empty deck.
            if (engine.state().totalFrames == 0) status.text = "Load a track first" else engine.toggle()
            refresh()
        }
        findViewById<Button>(R.id.stopButton)!!.setOnClickListener {
            engine.stop()
            refresh()
        }
        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                // The fromUser check keeps refresh(), which sets seek.progress every 100 ms, from
                // seeking the engine. With a max of 1000, dragging to 500 seeks to 0.5 of the
                // track.
                if (fromUser) engine.seek(progress.toFloat() / bar.max)
            }

            override fun onStartTrackingTouch(bar: SeekBar) {}
            override fun onStopTrackingTouch(bar: SeekBar) {}
        })
        // The tempo bar's 0 to 100 maps to a rate of 0.5 to 1.5, with 1 in the middle.
        findViewById<SeekBar>(R.id.tempoSeek)!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                // There is no fromUser check here, so setting progress from code also changes the
                // rate. Progress 100 gives 0.5 + 100/100 = 1.5, which turns a 120 BPM track into
                // 180 effective BPM.
                engine.setRate(0.5f + progress.toFloat() / bar.max)
                refresh()
            }

            override fun onStartTrackingTouch(bar: SeekBar) {}
            override fun onStopTrackingTouch(bar: SeekBar) {}
        })
        findViewById<CompoundButton>(R.id.keyLock)!!.setOnCheckedChangeListener { _, checked ->
            engine.setKeyLock(checked)
        }
        // Maps each loop button to its length in beats. The engine turns beats into frames using
        // the track's BPM.
        val loops = mapOf(
            R.id.loop1 to 1, R.id.loop2 to 2, R.id.loop4 to 4, R.id.loop8 to 8,
            R.id.loop12 to 12, R.id.loop16 to 16, R.id.loop20 to 20, R.id.loop24 to 24,
            R.id.loop28 to 28, R.id.loop32 to 32, R.id.loop64 to 64, R.id.loop128 to 128,
        )
        for ((id, beats) in loops) {
            findViewById<Button>(id)!!.setOnClickListener {
                engine.setLoop(beats)
                // The engine leaves loopBeats at 0 when the track has no BPM, so the state read
                // after the call tells whether the loop was set.
                if (engine.state().loopBeats == 0) status.text = "No BPM is known, so no loop can be set"
                refresh()
            }
        }
        findViewById<Button>(R.id.loopOff)!!.setOnClickListener {
            engine.clearLoop()
            refresh()
        }
        liveCaptureButton.setOnClickListener {
            // One button both starts and stops live capture. While captureMode is "LIVE" a click
            // stops it; otherwise the click asks the engine to start, and the engine returns false
            // when no loop is playing.
            if (engine.state().captureMode == "LIVE") {
                engine.stopCapture()
            } else if (engine.startContinuousCapture(newSampleFile(), ::onSaved)) {
                status.text = "Recording the loop"
            } else {
                status.text = "Capture needs a loop that is playing"
            }
            refresh()
        }
        oneLoopButton.setOnClickListener {
            // startsWith("ONE") matches both "ONE_ARMED" and "ONE_ACTIVE", so a click while armed
            // or already recording cancels. Otherwise the click arms a capture that begins at the
            // next loop start.
            if (engine.state().captureMode.startsWith("ONE")) {
                engine.stopCapture()
                status.text = "One-loop capture cancelled"
            } else if (engine.armOneLoopCapture(newSampleFile(), ::onSaved)) {
                status.text = "Recording starts at the next loop start"
            } else {
                status.text = "Capture needs a loop that is playing"
            }
            refresh()
        }
        // A touch first tries to move the loop start to that fraction of the track. When the
        // engine returns false, the touch seeks playback there instead.
        waveform.onTouchFraction = { fraction ->
            if (!engine.moveLoopStartFraction(fraction)) engine.seek(fraction)
            refresh()
        }
    }

    override fun onResume() {
        super.onResume()
        // Starts the periodic refresh. onPause removes it, so no refresh runs while the screen is
        // hidden.
        handler.post(refresher)
    }

    override fun onPause() {
        handler.removeCallbacks(refresher)
        super.onPause()
    }

    override fun onDestroy() {
        // MainActivityTest expects captureMode to read "OFF" after the screen is destroyed during
        // a live capture.
        engine.release()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Cancelled picks, results without a URI and other request codes all return before any
        // view changes.
        if (requestCode != PICK_AUDIO || resultCode != RESULT_OK || uri == null) return
        status.text = "Loading…"
        // Decoding and beat analysis run off the main thread. Every view update is posted back
        // through runOnUiThread, because views may only be touched on the main thread.
        Thread {
            try {
                val decoded = AudioDecoder.decode(this, uri)
                val beats = BeatDetector.analyze(decoded.samples)
                // copy() adds the detector's BPM, confidence and first-beat offset to the decoded
                // track before the engine and the waveform receive it.
                val track = decoded.copy(
                    bpm = beats.bpm,
                    bpmConfidence = beats.confidence,
                    beatOffsetFrames = beats.beatOffsetFrames,
                )
                runOnUiThread {
                    engine.setTrack(track)
                    waveform.setTrack(track)
                    // An empty artist shows the title alone, for example "beat" for beat.raw in
                    // the tests.
                    trackText.text = if (track.artist.isEmpty()) track.title else "${track.title} — ${track.artist}"
                    status.text = "Loaded"
                    refresh()
                }
            } catch (e: Exception) {
                // Any failure in decoding or analysis appears in the status line, using the
                // exception's message when it has one.
                runOnUiThread { status.text = e.message ?: e.toString() }
            }
        }.start()
    }

    /**
     * The name uses the current time in milliseconds, so each capture gets its own file in the
     * app's external Music directory.
     */
    private fun newSampleFile(): File =
        File(getExternalFilesDir(Environment.DIRECTORY_MUSIC), "sample-${System.currentTimeMillis()}.wav")

    /** The engine calls back on its own thread. */
    private fun onSaved(file: File) {
        runOnUiThread { status.text = "Saved ${file.name}" }
    }

    private fun refresh() {
        // Reading a single snapshot per refresh keeps every widget consistent with the others.
        val s = engine.state()
        playButton.text = if (s.playing) "Pause" else "Play"
        bpmText.text = if (s.bpm > 0f) {
            // Locale.US keeps the decimal point a dot on any device, which the tests rely on when
            // they parse the number. A confidence of 0.42 shows as "42%", and the BPM shown is the
            // effective one after the rate.
            String.format(Locale.US, "%.1f BPM (confidence %.0f%%)", s.getEffectiveBpm(), s.bpmConfidence * 100)
        } else {
            "BPM unknown"
        }
        timeText.text = "${clock(s.getPositionSeconds())} / ${clock(s.getDurationSeconds())}"
        // Setting progress here reaches the seek listener with fromUser false, so it never seeks.
        // For example, a progress of 0.5 with a max of 1000 sets 500.
        seek.progress = (s.getProgress() * seek.max).toInt()
        liveCaptureButton.text = if (s.captureMode == "LIVE") "Stop live" else "Live capture"
        oneLoopButton.text = when (s.captureMode) {
            "ONE_ARMED" -> "Armed: cancel"
            "ONE_ACTIVE" -> "Recording: cancel"
            else -> "One loop"
        }
        // Passes the same snapshot to the waveform, which redraws the loop region and play
        // position from it.
        waveform.setState(s)
    }

    private fun clock(seconds: Double): String {
        // Truncates to whole seconds: 75.9 seconds gives 75, shown as "1:15".
        val whole = seconds.toInt()
        return String.format(Locale.US, "%d:%02d", whole / 60, whole % 60)
    }
}
