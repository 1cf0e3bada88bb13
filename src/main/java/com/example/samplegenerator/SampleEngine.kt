/*
 * SampleEngine plays one PcmTrack through a streaming stereo AudioTrack. A worker thread renders
 * 512-frame chunks and captures WAV files of beat loops. Public methods change the shared Deck
 * under `lock`, and mixLoop holds the same lock while it renders each chunk, so a change never
 * lands halfway through a chunk. Each output frame comes from readDeck, which picks one of two
 * paths: linear-interpolation resampling, or, with key lock on, a WSOLA time stretch that keeps
 * pitch while the rate changes. Capture runs either live from startContinuousCapture, or armed by
 * armOneLoopCapture and then started and finished by mixLoop at loop boundaries. Building the
 * engine starts playback and the worker, and release stops both.
 */
package com.example.samplegenerator

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Process
import java.io.File
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sqrt

class SampleEngine(private val context: Context) {
    companion object {
        const val SAMPLE_RATE = 44100
        private const val CHANNELS = 2
        private const val CHUNK_FRAMES = 512
        private const val WSOLA_WINDOW = 2048
        private const val WSOLA_OVERLAP = 512
        private const val WSOLA_SEARCH = 192
        private const val WSOLA_SEARCH_STEP = 4
        /**
         * Each WSOLA block emits 1536 output frames, which is the 2048-frame window less the
         * 512-frame overlap that is cross-faded into the next block.
         */
        private const val WSOLA_SYNTH_HOP = WSOLA_WINDOW - WSOLA_OVERLAP
    }

    /**
     * An immutable snapshot copied under the lock, so readers get consistent values while the
     * worker keeps changing the deck.
     */
    data class State(
        val positionFrames: Int,
        val totalFrames: Int,
        val playing: Boolean,
        val bpm: Float,
        val bpmConfidence: Float,
        val rate: Float,
        val keyLock: Boolean,
        val loopBeats: Int,
        val loopStart: Int,
        val loopEnd: Int,
        val capturing: Boolean,
        val capturedFrames: Long,
        val captureMode: String
    ) {
        fun getProgress(): Float = if (totalFrames > 0) positionFrames.toFloat() / totalFrames.toFloat() else 0f
        fun getPositionSeconds(): Double = positionFrames.toDouble() / SAMPLE_RATE
        fun getDurationSeconds(): Double = totalFrames.toDouble() / SAMPLE_RATE
        /**
         * Tempo as heard, for example 120 bpm at rate 1.25 gives 150; 0 means no tempo is known.
         */
        fun getEffectiveBpm(): Float = if (bpm > 0f) bpm * rate else 0f
        fun getLoopStartProgress(): Float = if (totalFrames > 0) loopStart.toFloat() / totalFrames.toFloat() else 0f
        fun getLoopEndProgress(): Float = if (totalFrames > 0) loopEnd.toFloat() / totalFrames.toFloat() else 0f
    }

    /**
     * WSOLA bookkeeping for one deck. blockIndex starts at the hop length, so the first read
     * always generates a block before it indexes the arrays.
     */
    private class StretchState {
        var baseSource: Int = 0
        var sourceStart: Int = 0
        var blockNumber: Long = 0L
        var rate: Float = 1f
        var initialized: Boolean = false
        val blockL = FloatArray(WSOLA_SYNTH_HOP)
        val blockR = FloatArray(WSOLA_SYNTH_HOP)
        var blockIndex: Int = WSOLA_SYNTH_HOP
        val tailL = FloatArray(WSOLA_OVERLAP)
        val tailR = FloatArray(WSOLA_OVERLAP)
    }

    /**
     * pos is a fractional source frame index, so rates other than 1 can advance it by non-integer
     * steps.
     */
    private data class Deck(
        var track: PcmTrack? = null,
        var pos: Double = 0.0,
        var playing: Boolean = false,
        var bpm: Float = 0f,
        var bpmConfidence: Float = 0f,
        var beatOffsetFrames: Int = 0,
        var rate: Float = 1f,
        var keyLock: Boolean = true,
        var loopBeats: Int = 0,
        var loopStart: Int = 0,
        var loopEnd: Int = 0,
        val stretch: StretchState = StretchState()
    )

    private val lock = Any()
    private val deck = Deck()
    private val minBuffer = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)
    private val audioTrack: AudioTrack = makeAudioTrack()
    @Volatile private var running = true
    /**
     * The worker runs mixLoop until `running` goes false; it is started in init and joined in
     * release.
     */
    private val worker = Thread(Runnable { mixLoop() }, "SampleGeneratorAudio")
    private var recorder: WavRecorder? = null
    @Volatile private var captureFile: File? = null
    @Volatile private var captureRecordedFrames: Long = 0L
    @Volatile private var captureCallback: ((File) -> Unit)? = null
    @Volatile private var captureMode: String = "OFF"
    /**
     * oneLoopArmed waits for the next loop end to open a recorder, and oneLoopActive means that
     * recorder closes at the following loop end.
     */
    @Volatile private var oneLoopArmed: Boolean = false
    @Volatile private var oneLoopActive: Boolean = false

    /**
     * The track starts playing before the worker begins its blocking writes to it.
     */
    init {
        audioTrack.play()
        worker.start()
    }

    private fun makeAudioTrack(): AudioTrack {
        return AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .build()
            )
            .setBufferSizeInBytes(maxOf(minBuffer * 2, 8192))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
            .build()
    }

    /**
     * Loading a track discards any capture in progress and deletes its file, because its frames
     * would belong to the old track. Loop, rate and key lock go back to their defaults.
     */
    fun setTrack(track: PcmTrack) {
        synchronized(lock) {
            deck.track = track
            deck.pos = 0.0
            deck.playing = false
            deck.bpm = track.bpm
            deck.bpmConfidence = track.bpmConfidence
            deck.beatOffsetFrames = track.beatOffsetFrames
            deck.rate = 1f
            deck.keyLock = true
            deck.loopBeats = 0
            deck.loopStart = 0
            deck.loopEnd = 0
            captureRecordedFrames = 0L
            recorder?.close()
            recorder = null
            captureFile?.delete()
            captureFile = null
            captureCallback = null
            captureMode = "OFF"
            oneLoopArmed = false
            oneLoopActive = false
            resetStretch(deck)
        }
    }

    fun toggle(): Boolean {
        synchronized(lock) {
            val t = deck.track ?: return false
            // At the end (within the same two-frame margin readDeck stops at), playback rewinds to
            // the loop start or to 0, so a toggle replays instead of stopping at once.
            if (deck.pos >= t.frameCount - 2) {
                deck.pos = if (deck.loopBeats > 0) deck.loopStart.toDouble() else 0.0
                resetStretch(deck)
            }
            deck.playing = !deck.playing
            return deck.playing
        }
    }

    /**
     * Rewinds to the loop start when a loop is set, otherwise to the track start.
     */
    fun stop() {
        synchronized(lock) {
            deck.playing = false
            deck.pos = if (deck.loopBeats > 0) deck.loopStart.toDouble() else 0.0
            resetStretch(deck)
        }
    }

    /**
     * Returns null when no track is loaded, otherwise Unit. For example, 0.5 on a 88200-frame
     * track puts pos at 44100.
     */
    fun seek(fraction: Float): Unit? {
        synchronized(lock) {
            val t = deck.track ?: return null
            val f = fraction.coerceIn(0f, 1f)
            deck.pos = (f * t.frameCount).toDouble()
            resetStretch(deck)
            return Unit
        }
    }

    fun setRate(v: Float) {
        synchronized(lock) {
            // Rates are clamped to 0.5–1.5. Changes of 0.0001 or less are ignored, so they don't
            // restart the WSOLA blocks.
            val newRate = v.coerceIn(0.5f, 1.5f)
            if (abs(deck.rate - newRate) > 0.0001f) {
                deck.rate = newRate
                resetStretch(deck)
            }
        }
    }

    fun setKeyLock(enabled: Boolean) {
        synchronized(lock) {
            deck.keyLock = enabled
            resetStretch(deck)
        }
    }

    /**
     * The loop starts at the current play position. A missing track, unknown tempo or non-positive
     * beat count clears it.
     */
    fun setLoop(beats: Int) {
        synchronized(lock) {
            if (deck.track == null || deck.bpm <= 0f || beats <= 0) {
                deck.loopBeats = 0
                return
            }
            deck.loopBeats = beats
            deck.loopStart = deck.pos.toInt().coerceIn(0, deck.track!!.frameCount - 1)
            // One beat lasts 44100*60/bpm frames. At 120 bpm, 4 beats give 22050*4 = 88200 frames.
            val loopFrames = (SAMPLE_RATE.toDouble() * 60.0 / deck.bpm * beats).roundToInt().coerceAtLeast(1)
            // Clipped at readDeck's two-frame end margin, so a loop at the track end wraps there.
            deck.loopEnd = (deck.loopStart + loopFrames).coerceAtMost(deck.track!!.frameCount - 2)
            // If clipping leaves no length, as when the loop starts at the last frames, looping is
            // turned off.
            if (deck.loopEnd <= deck.loopStart) deck.loopBeats = 0
        }
    }

    /**
     * Only loopBeats is cleared; loopStart and loopEnd keep stale values that nothing reads while
     * loopBeats is 0.
     */
    fun clearLoop() {
        synchronized(lock) {
            deck.loopBeats = 0
        }
    }

    fun state(): State {
        synchronized(lock) {
            val t = deck.track
            return State(
                positionFrames = deck.pos.toInt(),
                totalFrames = t?.frameCount ?: 0,
                playing = deck.playing,
                bpm = deck.bpm,
                bpmConfidence = deck.bpmConfidence,
                rate = deck.rate,
                keyLock = deck.keyLock,
                loopBeats = deck.loopBeats,
                loopStart = deck.loopStart,
                loopEnd = deck.loopEnd,
                capturing = recorder != null,
                capturedFrames = captureRecordedFrames,
                captureMode = captureMode
            )
        }
    }

    /**
     * Slides the loop and keeps its length, with fraction mapped over every start that still ends
     * before the two-frame margin. For example, 100000 frames and an 88200-frame loop give
     * maxStart 11798, and fraction 0.5 gives start 5899.
     */
    fun moveLoopStartFraction(fraction: Float): Boolean {
        synchronized(lock) {
            val t = deck.track ?: return false
            if (deck.loopBeats <= 0 || deck.loopEnd <= deck.loopStart) return false

            val loopFrames = deck.loopEnd - deck.loopStart
            val maxStart = (t.frameCount - 2 - loopFrames).coerceAtLeast(0)
            val newStart = (maxStart * fraction.coerceIn(0f, 1f)).roundToInt().coerceIn(0, maxStart)
            deck.loopStart = newStart
            deck.loopEnd = newStart + loopFrames
            deck.pos = newStart.toDouble()
            resetStretch(deck)
            return true
        }
    }

    /**
     * Needs a playing loop. Any earlier capture is stopped and its file deleted before a new
     * recorder is opened on `file`, and mixLoop writes each rendered chunk to it.
     */
    fun startContinuousCapture(file: File, callback: (File) -> Unit): Boolean {
        synchronized(lock) {
            deck.track ?: return false
            if (deck.loopBeats <= 0 || deck.loopEnd <= deck.loopStart || !deck.playing) return false

            stopRecorderLocked(true)

            recorder = WavRecorder(file, SAMPLE_RATE, CHANNELS)
            captureFile = file
            captureCallback = callback
            captureRecordedFrames = 0L
            captureMode = "LIVE"
            oneLoopArmed = false
            oneLoopActive = false
            return true
        }
    }

    /**
     * No recorder is opened here. mixLoop opens it on captureFile when the deck next reaches
     * loopEnd, so the recording lines up with a loop boundary.
     */
    fun armOneLoopCapture(file: File, callback: (File) -> Unit): Boolean {
        synchronized(lock) {
            deck.track ?: return false
            if (deck.loopBeats <= 0 || deck.loopEnd <= deck.loopStart || !deck.playing) return false

            stopRecorderLocked(true)
            captureFile = file
            captureCallback = callback
            captureRecordedFrames = 0L
            captureMode = "ONE_ARMED"
            oneLoopArmed = true
            oneLoopActive = false
            return true
        }
    }

    fun startCapture(file: File, callback: (File) -> Unit): Boolean = startContinuousCapture(file, callback)

    /**
     * An armed capture that never started recording has its file deleted. A finished one is passed
     * to the callback only if it holds frames. The callback runs on the caller's thread while the
     * lock is held, unlike the one-loop path in mixLoop.
     */
    fun stopCapture(): Boolean {
        synchronized(lock) {
            val r = recorder
            val f = captureFile
            val cb = captureCallback
            oneLoopArmed = false
            oneLoopActive = false
            captureMode = "OFF"
            if (r == null) {
                captureFile = null
                captureCallback = null
                f?.delete()
                return true
            }
            r.close()
            recorder = null
            captureFile = null
            captureCallback = null
            if (f != null && cb != null && captureRecordedFrames > 0L) {
                cb(f)
            } else {
                f?.delete()
            }
            return true
        }
    }

    /**
     * The caller must hold `lock`. captureRecordedFrames is not reset here; each start path resets
     * it itself.
     */
    private fun stopRecorderLocked(deleteFile: Boolean) {
        val r = recorder
        val f = captureFile
        recorder = null
        captureFile = null
        captureCallback = null
        captureMode = "OFF"
        oneLoopArmed = false
        oneLoopActive = false
        r?.close()
        if (deleteFile) f?.delete()
    }

    /**
     * Capture is cleared under the lock first. The worker is then told to stop and waited on for
     * up to 700 ms before the AudioTrack it writes to is stopped and released.
     */
    fun release() {
        synchronized(lock) { recorder?.close(); recorder = null; captureFile = null; captureCallback = null; captureMode = "OFF"; oneLoopArmed = false; oneLoopActive = false; captureRecordedFrames = 0L }
        running = false
        worker.interrupt()
        try { worker.join(700) } catch (_: InterruptedException) {}
        try { audioTrack.stop() } catch (_: Exception) {}
        audioTrack.release()
    }

    /**
     * Re-anchors the stretch at the current position, rounding 1000.6 to 1001. Clearing the tail
     * means the next block is copied straight from the source with no cross-fade.
     */
    private fun resetStretch(d: Deck) {
        val s = d.stretch
        s.baseSource = d.pos.roundToInt().coerceAtLeast(0)
        s.sourceStart = s.baseSource
        s.blockNumber = 0L
        s.rate = d.rate
        s.initialized = false
        s.blockIndex = WSOLA_SYNTH_HOP
        s.tailL.fill(0f)
        s.tailR.fill(0f)
    }

    /**
     * Interpolates linearly between frames i and i+1. At pos 10.25 the result is 0.75 of frame 10
     * plus 0.25 of frame 11. The last frame returns 0 because it has no successor, and the 16-bit
     * value is scaled to about ±1.
     */
    private fun sourceSample(t: PcmTrack, framePos: Double, channel: Int): Float {
        if (framePos < 0.0 || framePos >= (t.frameCount - 1).toDouble()) return 0f
        val i = framePos.toInt()
        val frac = (framePos - i).toFloat()
        val a = t.samples[i * CHANNELS + channel].toFloat()
        val b = t.samples[(i + 1) * CHANNELS + channel].toFloat()
        val interp = a * (1f - frac) + b * frac
        return interp / 32768f
    }

    /**
     * Reads whole frames; frames outside the track count as silence, so windows near the edges
     * need no clamping of their own.
     */
    private fun sourceSampleInt(t: PcmTrack, frame: Int, channel: Int): Float {
        if (frame < 0 || frame >= t.frameCount) return 0f
        return t.samples[frame * CHANNELS + channel].toFloat() / 32768f
    }

    // Normalized correlation between the stored tail and the source (mono mix) starting at `start`.
    private fun overlapCorrelation(t: PcmTrack, start: Int, tailL: FloatArray, tailR: FloatArray, step: Int): Double {
        // With step 4, only 128 of the 512 overlap frames are compared, which makes the coarse
        // search cheaper.
        var dot = 0.0
        var energyTail = 0.0
        var energySource = 0.0
        var i = 0
        while (i < WSOLA_OVERLAP) {
            val tm = (tailL[i] + tailR[i]) * 0.5
            val sl = sourceSampleInt(t, start + i, 0).toDouble()
            val sr = sourceSampleInt(t, start + i, 1).toDouble()
            val sm = (sl + sr) * 0.5
            dot += tm * sm
            energyTail += tm * tm
            energySource += sm * sm
            i += step
        }
        val denom = sqrt(energyTail * energySource)
        // A silent tail or source gives -1, the lowest correlation, so such a candidate only wins
        // when nothing scores higher.
        return if (denom > 1e-12) dot / denom else -1.0
    }

    // Coarse search around the nominal position, then a per-frame refinement around the best match.
    private fun bestWsolaStart(t: PcmTrack, d: Deck): Int {
        // maxStart keeps a hop plus its trailing overlap, with a two-frame margin, inside the
        // track.
        val s = d.stretch
        val maxStart = (t.frameCount - WSOLA_SYNTH_HOP - WSOLA_OVERLAP - 2).coerceAtLeast(0)
        // The nominal start advances by hop*rate per block. For example, base 0, block 3 and rate
        // 1.25 give 3*1536*1.25 = 5760.
        val nominal = (s.baseSource + s.blockNumber * WSOLA_SYNTH_HOP * d.rate).roundToInt().coerceIn(0, maxStart)
        val searchStart = (nominal - WSOLA_SEARCH).coerceAtLeast(0)
        // Around 5760 the coarse pass tests 5568, 5572 and so on up to 5952, 97 candidates, unless
        // the track edges cut the range.
        val searchEnd = (nominal + WSOLA_SEARCH).coerceAtMost(maxStart)

        var bestStart = nominal
        var bestScore = Double.NEGATIVE_INFINITY

        var start = searchStart
        while (start <= searchEnd) {
            val score = overlapCorrelation(t, start, s.tailL, s.tailR, WSOLA_SEARCH_STEP)
            if (score > bestScore) {
                bestScore = score
                bestStart = start
            }
            start += WSOLA_SEARCH_STEP
        }

        // The fine pass checks every frame within 4 of the coarse winner, at full resolution.
        val fineStart = (bestStart - WSOLA_SEARCH_STEP).coerceAtLeast(0)
        val fineEnd = (bestStart + WSOLA_SEARCH_STEP).coerceAtMost(maxStart)
        for (start in fineStart..fineEnd) {
            val score = overlapCorrelation(t, start, s.tailL, s.tailR, 1)
            if (score > bestScore) {
                bestScore = score
                bestStart = start
            }
        }
        return bestStart
    }

    // Fills the next output block, cross-fading the previous tail into the best-matching source segment.
    private fun generateWsolaBlock(d: Deck, t: PcmTrack) {
        // Each block's source segment is chosen to resemble the 512 frames that followed the last
        // one, so the cross-fade joins similar waveforms.
        val s = d.stretch
        val maxStart = (t.frameCount - WSOLA_SYNTH_HOP - WSOLA_OVERLAP - 2).coerceAtLeast(0)
        if (!s.initialized) {
            // The first block after a reset is copied straight from the anchor, since there is no
            // tail to match yet.
            val start = s.baseSource.coerceIn(0, maxStart)
            for (i in 0 until WSOLA_SYNTH_HOP) {
                s.blockL[i] = sourceSampleInt(t, start + i, 0)
                s.blockR[i] = sourceSampleInt(t, start + i, 1)
            }
            for (i in 0 until WSOLA_OVERLAP) {
                s.tailL[i] = sourceSampleInt(t, start + WSOLA_SYNTH_HOP + i, 0)
                s.tailR[i] = sourceSampleInt(t, start + WSOLA_SYNTH_HOP + i, 1)
            }
            s.sourceStart = start
            // Setting blockNumber to 1 makes the next nominal start one hop*rate past the anchor.
            s.blockNumber = 1L
            s.initialized = true
        } else {
            val start = bestWsolaStart(t, d)
            for (i in 0 until WSOLA_OVERLAP) {
                // The fade runs from 1/513 to 512/513, so neither side is ever weighted exactly 0
                // or 1.
                val fadeIn = (i + 1).toFloat() / (WSOLA_OVERLAP + 1).toFloat()
                val fadeOut = 1f - fadeIn
                val srcL = sourceSampleInt(t, start + i, 0)
                val srcR = sourceSampleInt(t, start + i, 1)
                s.blockL[i] = s.tailL[i] * fadeOut + srcL * fadeIn
                s.blockR[i] = s.tailR[i] * fadeOut + srcR * fadeIn
            }
            for (i in WSOLA_OVERLAP until WSOLA_SYNTH_HOP) {
                s.blockL[i] = sourceSampleInt(t, start + i, 0)
                s.blockR[i] = sourceSampleInt(t, start + i, 1)
            }
            for (i in 0 until WSOLA_OVERLAP) {
                s.tailL[i] = sourceSampleInt(t, start + WSOLA_SYNTH_HOP + i, 0)
                s.tailR[i] = sourceSampleInt(t, start + WSOLA_SYNTH_HOP + i, 1)
            }
            s.sourceStart = start
            s.blockNumber += 1L
        }
        s.blockIndex = 0
    }

    /**
     * Outputs one stretched frame per call while pos advances by the rate, so pos keeps following
     * the source timeline that loops and the end check rely on.
     */
    private fun readKeyLocked(d: Deck, t: PcmTrack): Pair<Float, Float> {
        val s = d.stretch
        // Re-anchors if the deck rate differs from the rate the blocks were built with.
        if (abs(s.rate - d.rate) > 0.0001f) {
            resetStretch(d)
        }
        if (s.blockIndex >= WSOLA_SYNTH_HOP) {
            generateWsolaBlock(d, t)
        }
        val idx = s.blockIndex++
        val left = s.blockL[idx]
        val right = s.blockR[idx]
        d.pos += d.rate.toDouble()
        return left to right
    }

    /**
     * Speed and pitch both change with the rate, because samples are read at pos and pos moves by
     * the rate.
     */
    private fun readResampled(d: Deck, t: PcmTrack): Pair<Float, Float> {
        val l = sourceSample(t, d.pos, 0)
        val r = sourceSample(t, d.pos, 1)
        d.pos += d.rate.toDouble()
        return l to r
    }

    /**
     * The loop wrap comes before the end check, so a loop clipped to the end margin wraps back
     * instead of ending playback.
     */
    private fun readDeck(d: Deck): Pair<Float, Float> {
        val t = d.track ?: return 0f to 0f
        if (!d.playing) return 0f to 0f
        if (d.loopBeats > 0 && d.pos >= d.loopEnd) {
            d.pos = d.loopStart.toDouble()
            resetStretch(d)
        }
        if (d.pos >= t.frameCount - 2) {
            d.playing = false
            return 0f to 0f
        }
        return if (d.keyLock) readKeyLocked(d, t) else readResampled(d, t)
    }

    /**
     * Each pass renders one chunk under the lock, writes any capture frames, then releases the
     * lock before the blocking AudioTrack write.
     */
    private fun mixLoop() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
        val buf = ShortArray(CHUNK_FRAMES * CHANNELS)
        while (running) {
            var finishedFile: File? = null
            var finishedCallback: ((File) -> Unit)? = null
            synchronized(lock) {
                // The frames recorded in this chunk run from captureFirstFrame, which is past 0 when
                // a one-loop capture starts mid-chunk.
                var captureFirstFrame = 0
                var captureWroteFrames = 0
                for (frame in 0 until CHUNK_FRAMES) {
                    // A frame counts toward capture only if the deck was playing before it was
                    // read, so frames rendered after playback stops are left out.
                    val wasPlaying = deck.playing
                    val atLoopEnd = deck.playing && deck.loopBeats > 0 && deck.pos >= deck.loopEnd

                    // An armed one-loop capture starts recording at the loop boundary.
                    if (atLoopEnd && oneLoopArmed && recorder == null) {
                        // With no file the capture stays armed and is retried at the next
                        // boundary.
                        val file = captureFile
                        if (file != null) {
                            recorder = WavRecorder(file, SAMPLE_RATE, CHANNELS)
                            captureFirstFrame = frame
                            captureRecordedFrames = 0L
                            oneLoopArmed = false
                            oneLoopActive = true
                            captureMode = "ONE_ACTIVE"
                        }
                    }
                    // An active one-loop capture finishes at the next loop boundary.
                    if (atLoopEnd && oneLoopActive && recorder != null && captureRecordedFrames > 0L) {
                        val finishedRecorder = recorder
                        finishedFile = captureFile
                        finishedCallback = captureCallback
                        recorder = null
                        captureFile = null
                        captureCallback = null
                        oneLoopActive = false
                        captureMode = "OFF"
                        // The frames of this chunk before the boundary still belong to the loop.
                        finishedRecorder?.write(buf.copyOfRange(captureFirstFrame * CHANNELS, (captureFirstFrame + captureWroteFrames) * CHANNELS))
                        // Zeroing the count stops those frames being written again at the end of
                        // the chunk.
                        captureWroteFrames = 0
                        finishedRecorder?.close()
                    }

                    val (l, r) = readDeck(deck)
                    // Samples are scaled by 32767 and clamped, so values beyond ±1 saturate
                    // instead of wrapping.
                    val li = (l * 32767f).roundToInt().coerceIn(-32768, 32767).toShort()
                    val ri = (r * 32767f).roundToInt().coerceIn(-32768, 32767).toShort()
                    buf[frame * CHANNELS] = li
                    buf[frame * CHANNELS + 1] = ri
                    if (recorder != null && wasPlaying) captureWroteFrames++
                }
                // Only frames from captureFirstFrame onward are written, so a capture that starts
                // mid-chunk skips the audio before the loop boundary.
                val r = recorder
                if (r != null && captureWroteFrames > 0) {
                    r.write(buf.copyOfRange(captureFirstFrame * CHANNELS, (captureFirstFrame + captureWroteFrames) * CHANNELS))
                    captureRecordedFrames += captureWroteFrames.toLong()
                }
            }
            // The finished one-loop callback runs after the lock is released, so it does not stall
            // rendering.
            if (finishedFile != null && finishedCallback != null) {
                finishedCallback(finishedFile)
            }
            // The blocking write paces the loop to playback. A negative result ends the loop only
            // while the engine is still running.
            val n = audioTrack.write(buf, 0, buf.size, AudioTrack.WRITE_BLOCKING)
            if (n < 0 && running) break
        }
    }
}
