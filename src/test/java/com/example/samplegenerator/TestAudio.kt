package com.example.samplegenerator

import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.roundToInt
import kotlin.math.sin

/** Serves 16-bit PCM as the only track of [uri], through a pass-through "audio/raw" decoder. */
fun serveRawTrack(uri: Uri, pcm: ShortArray, sampleRate: Int, channels: Int) {
    val bytes = ByteBuffer.allocate(pcm.size * 2).order(ByteOrder.nativeOrder())
    bytes.asShortBuffer().put(pcm)
    ShadowMediaExtractor.addTrack(
        DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
        MediaFormat.createAudioFormat("audio/raw", sampleRate, channels),
        bytes.array(),
    )
    ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(65_536, 65_536) { input, output -> output.put(input) })
}

/** Stereo 44.1 kHz with a decaying 80 Hz kick on every beat. */
fun clickTrack(bpm: Double, seconds: Int): ShortArray {
    val frames = 44_100 * seconds
    val samples = ShortArray(frames * 2)
    var beat = 0
    while ((beat * 44_100 * 60.0 / bpm).roundToInt() < frames) {
        val start = (beat * 44_100 * 60.0 / bpm).roundToInt()
        for (i in 0 until minOf(4_410, frames - start)) {
            val value = (12_000 * sin(2 * PI * 80 * i / 44_100) * exp(-i / 441.0)).toInt().toShort()
            samples[(start + i) * 2] = value
            samples[(start + i) * 2 + 1] = value
        }
        beat++
    }
    return samples
}

/** Runs the main looper, 100 ms of its clock at a time, until [condition] holds. */
fun waitFor(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 30_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
}

/** Checks that the WAV header's sizes match the file, and returns its 16-bit stereo samples. */
fun readWav(file: File): ShortArray {
    val bytes = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
    assertEquals("RIFF size", file.length() - 8, bytes.getInt(4).toLong())
    assertEquals("channels", 2, bytes.getShort(22).toInt())
    assertEquals("sample rate", 44_100, bytes.getInt(24))
    assertEquals("data size", file.length() - 44, bytes.getInt(40).toLong())
    bytes.position(44)
    return ShortArray((file.length().toInt() - 44) / 2).also { bytes.asShortBuffer().get(it) }
}
