/*
 * Checks AudioDecoder against tracks served through Robolectric's media shadows. A raw mono 48 kHz
 * ramp must come back as stereo 44.1 kHz, titled by its file name. A source that holds only video
 * must fail with the decoder's message.
 */
package com.example.samplegenerator

import android.media.MediaFormat
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AudioDecoderTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun decodesMono48kToStereo44kTitledByFileName() {
        val uri = Uri.parse("content://tracks/ramp.raw")
        // One second of a ramp that rises by one per sample and restarts every 2,000 samples, so
        // an output sample's value shows which source frame it came from.
        val mono = ShortArray(48_000) { (it % 2_000).toShort() }
        serveRawTrack(uri, mono, 48_000, 1)

        val track = AudioDecoder.decode(context, uri)

        assertEquals("ramp", track.title)
        assertEquals("", track.artist)
        // One second at 48 kHz becomes 44,100 output frames.
        assertEquals(44_100, track.frameCount)
        // Frame 441 of the output is at 441 × 48 / 44.1 = 480 source frames, on a source sample.
        assertEquals(480, track.samples[441 * 2].toInt())
        // Mono input must appear identically in both channels.
        assertEquals(480, track.samples[441 * 2 + 1].toInt())
    }

    @Test
    fun sourceWithoutAudioTrackThrows() {
        val uri = Uri.parse("content://tracks/video.mp4")
        ShadowMediaExtractor.addTrack(
            DataSource.toDataSource(context, uri),
            MediaFormat.createVideoFormat("video/avc", 320, 240),
            ByteArray(16),
        )

        val error = assertThrows(IllegalStateException::class.java) { AudioDecoder.decode(context, uri) }
        assertEquals("No audio track was found in this file", error.message)
    }
}
