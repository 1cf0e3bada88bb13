/*
 * Decodes the audio behind a content Uri into interleaved 44.1 kHz stereo 16-bit samples, with a
 * title and an artist. decode first reads the display name and the metadata tags. It then takes
 * the first track whose MIME type starts with "audio/" and pumps its compressed samples through a
 * MediaCodec decoder. The decoded shorts are collected in a growable buffer and resampled at the
 * end. The decoder's reported PCM encoding decides the read: float output is scaled to 16-bit, and
 * any other encoding is read as native-order shorts. The extractor and codec must be released by
 * hand before the try/finally takes over.
 */
package com.example.samplegenerator

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import java.nio.ByteOrder
import kotlin.math.roundToInt

object AudioDecoder {
    /**
     * Output sample rate, also used as the assumed source rate when the container format gives
     * none.
     */
    private const val TARGET_RATE = 44_100

    fun decode(context: Context, uri: Uri): PcmTrack {
        // The display name becomes the fallback title; readMetadata strips its extension.
        val fallbackTitle = displayName(context, uri)
        val metadata = readMetadata(context, uri, fallbackTitle)

        val extractor = MediaExtractor()
        // Until the try/finally below starts, a failure releases what was created by hand.
        try {
            extractor.setDataSource(context, uri, null)
        } catch (e: Exception) {
            extractor.release()
            throw e
        }

        // Only the first audio track is decoded; any later audio tracks are ignored.
        var selectedTrack = -1
        var format: MediaFormat? = null
        for (index in 0 until extractor.trackCount) {
            val trackFormat = extractor.getTrackFormat(index)
            val mime = trackFormat.getString(MediaFormat.KEY_MIME).orEmpty()
            if (mime.startsWith("audio/")) {
                selectedTrack = index
                format = trackFormat
                break
            }
        }
        if (selectedTrack < 0 || format == null) {
            extractor.release()
            throw IllegalStateException("No audio track was found in this file")
        }

        extractor.selectTrack(selectedTrack)
        val mime = format.getString(MediaFormat.KEY_MIME)
            ?: throw IllegalStateException("Unknown audio format")
        val codec = try {
            MediaCodec.createDecoderByType(mime)
        } catch (e: Exception) {
            extractor.release()
            throw e
        }
        try {
            codec.configure(format, null, null, 0)
            codec.start()
        } catch (e: Exception) {
            codec.release()
            extractor.release()
            throw e
        }

        val pcm = ShortAccumulator()
        val bufferInfo = MediaCodec.BufferInfo()
        var inputDone = false
        var outputDone = false
        // These start from the container's format and may be replaced once the decoder reports its
        // real output format; until then, output is assumed to be 16-bit.
        var sampleRate = format.getIntegerOr(MediaFormat.KEY_SAMPLE_RATE, TARGET_RATE)
        var channelCount = format.getIntegerOr(MediaFormat.KEY_CHANNEL_COUNT, 2)
        var pcmEncoding = AudioFormat.ENCODING_PCM_16BIT

        try {
            while (!outputDone) {
                if (!inputDone) {
                    // The 10,000 µs timeout keeps the loop alternating between feeding input and
                    // draining output instead of blocking on either side.
                    val inputIndex = codec.dequeueInputBuffer(10_000)
                    if (inputIndex >= 0) {
                        val inputBuffer = codec.getInputBuffer(inputIndex)!!
                        inputBuffer.clear()
                        val sampleSize = extractor.readSampleData(inputBuffer, 0)
                        // A negative size means the extractor is out of samples. An empty buffer
                        // flagged end-of-stream lets the decoder flush, so it finally emits an
                        // output buffer carrying the same flag, which ends the loop.
                        if (sampleSize < 0) {
                            codec.queueInputBuffer(
                                inputIndex,
                                0,
                                0,
                                0,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                            )
                            inputDone = true
                        } else {
                            codec.queueInputBuffer(
                                inputIndex,
                                0,
                                sampleSize,
                                extractor.sampleTime,
                                0,
                            )
                            // Advance only after queuing, because sampleTime and readSampleData
                            // both refer to the current sample.
                            extractor.advance()
                        }
                    }
                }

                // Negative results other than a format change, such as "try again later", match no
                // branch, and the loop simply goes round again.
                val outputIndex = codec.dequeueOutputBuffer(bufferInfo, 10_000)
                when {
                    outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val changed = codec.outputFormat
                        // Keys missing from the new format keep their earlier values, except the
                        // encoding, which falls back to 16-bit.
                        sampleRate = changed.getIntegerOr(MediaFormat.KEY_SAMPLE_RATE, sampleRate)
                        channelCount = changed.getIntegerOr(MediaFormat.KEY_CHANNEL_COUNT, channelCount)
                        pcmEncoding = changed.getIntegerOr(
                            MediaFormat.KEY_PCM_ENCODING,
                            AudioFormat.ENCODING_PCM_16BIT,
                        )
                    }
                    outputIndex >= 0 -> {
                        val outputBuffer = codec.getOutputBuffer(outputIndex)
                        // Position and limit restrict the view to the valid bytes. The byte order
                        // must be set before asFloatBuffer/asShortBuffer, because those views take
                        // the buffer's current order and remaining range.
                        if (outputBuffer != null && bufferInfo.size > 0) {
                            outputBuffer.position(bufferInfo.offset)
                            outputBuffer.limit(bufferInfo.offset + bufferInfo.size)
                            outputBuffer.order(ByteOrder.nativeOrder())

                            if (pcmEncoding == AudioFormat.ENCODING_PCM_FLOAT) {
                                val floatBuffer = outputBuffer.asFloatBuffer()
                                while (floatBuffer.hasRemaining()) {
                                    // Floats are clamped and scaled by 32767: for example, 0.5
                                    // gives 16383.5, which rounds to 16384, and -1.0 gives -32767.
                                    val value = floatBuffer.get().coerceIn(-1f, 1f)
                                    pcm.add((value * Short.MAX_VALUE).roundToInt().toShort())
                                }
                            } else {
                                val shortBuffer = outputBuffer.asShortBuffer()
                                while (shortBuffer.hasRemaining()) {
                                    pcm.add(shortBuffer.get())
                                }
                            }
                        }
                        // The flag is read after the data is copied, so samples in the final
                        // end-of-stream buffer are still kept.
                        outputDone = bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                        codec.releaseOutputBuffer(outputIndex, false)
                    }
                }
            }
        } finally {
            // This also runs when the decode loop throws, so the codec and extractor are freed on
            // that path as well.
            codec.stop()
            codec.release()
            extractor.release()
        }

        val rawSamples = pcm.toArray()
        // An empty result is reported as an error rather than returned as a silent track.
        if (rawSamples.isEmpty()) {
            throw IllegalStateException("The decoder produced no audio samples")
        }

        val stereoSamples = rawSamples.toStereo44100(sampleRate, channelCount)
        return PcmTrack(
            samples = stereoSamples,
            title = metadata.first,
            artist = metadata.second,
        )
    }

    // Resamples interleaved PCM to 44.1 kHz stereo using linear interpolation.
    private fun ShortArray.toStereo44100(sourceRate: Int, sourceChannels: Int): ShortArray {
        // A channel count of zero or less is treated as mono. Any trailing partial frame is
        // dropped by the integer division.
        val channels = sourceChannels.coerceAtLeast(1)
        val sourceFrames = size / channels
        if (sourceFrames == 0) return ShortArray(0)

        // The product is computed in Long so long files cannot overflow Int. For example, 48,000
        // frames at 48 kHz gives 48,000 × 44,100 / 48,000 = 44,100 target frames, and the result
        // is at least 1.
        val targetFrames = ((sourceFrames.toLong() * TARGET_RATE) / sourceRate.coerceAtLeast(1))
            .toInt()
            .coerceAtLeast(1)
        val output = ShortArray(targetFrames * 2)

        // Mono input feeds both output channels from channel 0. With more than two channels, only
        // channels 0 and 1 are read.
        fun channelSample(frame: Int, channel: Int): Double {
            if (channels == 1) return this[frame].toDouble()
            return this[frame * channels + channel.coerceAtMost(channels - 1)].toDouble()
        }

        for (targetFrame in 0 until targetFrames) {
            // For example, at 48 kHz target frame 10 maps to 10 × 48,000 / 44,100 ≈ 10.884, which
            // interpolates between frames 10 and 11 with fraction 0.884.
            val sourcePosition = targetFrame.toDouble() * sourceRate / TARGET_RATE
            val leftFrame = sourcePosition.toInt().coerceIn(0, sourceFrames - 1)
            // At the last source frame, both neighbours are the same frame, so the final sample is
            // repeated rather than read past the end.
            val rightFrame = (leftFrame + 1).coerceAtMost(sourceFrames - 1)
            val fraction = sourcePosition - leftFrame

            val left = channelSample(leftFrame, 0) * (1.0 - fraction) +
                channelSample(rightFrame, 0) * fraction
            val right = channelSample(leftFrame, if (channels > 1) 1 else 0) * (1.0 - fraction) +
                channelSample(rightFrame, if (channels > 1) 1 else 0) * fraction

            // Rounding happens before clamping to the 16-bit range.
            output[targetFrame * 2] = left.roundToInt().coerceIn(
                Short.MIN_VALUE.toInt(),
                Short.MAX_VALUE.toInt(),
            ).toShort()
            output[targetFrame * 2 + 1] = right.roundToInt().coerceIn(
                Short.MIN_VALUE.toInt(),
                Short.MAX_VALUE.toInt(),
            ).toShort()
        }
        return output
    }

    /**
     * Returns (title, artist). The title is the trimmed title tag, or, if that is blank or
     * missing, the name up to its last dot ("song.mp3" becomes "song"; a name with no dot stays
     * whole). The artist is the trimmed artist tag or empty. If reading the tags throws, the
     * fallback title is paired with an empty artist.
     */
    private fun readMetadata(
        context: Context,
        uri: Uri,
        fallbackTitle: String,
    ): Pair<String, String> {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(context, uri)
            val title = retriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
                ?.trim()
                ?.takeIf(String::isNotEmpty)
                ?: fallbackTitle.substringBeforeLast('.')
            val artist = retriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                ?.trim()
                .orEmpty()
            title to artist
        } catch (e: Exception) {
            fallbackTitle.substringBeforeLast('.') to ""
        } finally {
            // Release errors are swallowed so they cannot replace the result already chosen.
            try {
                retriever.release()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Falls back to the Uri's last path segment when the query returns no cursor or no row, and to
     * "Audio track" when neither gives a name.
     */
    private fun displayName(context: Context, uri: Uri): String {
        val cursor = context.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME),
            null,
            null,
            null,
        )
        // use closes the cursor, including on the early return inside.
        cursor?.use {
            if (it.moveToFirst()) {
                return it.getString(0) ?: "Audio track"
            }
        }
        return uri.lastPathSegment ?: "Audio track"
    }

    private fun MediaFormat.getIntegerOr(key: String, default: Int): Int {
        return if (containsKey(key)) getInteger(key) else default
    }

    /**
     * Append-only short buffer that doubles its capacity when full. The default of 262,144 holds
     * about three seconds of 44.1 kHz stereo before the first copy.
     */
    private class ShortAccumulator(initialCapacity: Int = 262_144) {
        private var data = ShortArray(initialCapacity)
        private var size = 0

        fun add(value: Short) {
            if (size == data.size) {
                data = data.copyOf(data.size * 2)
            }
            data[size++] = value
        }

        /**
         * Returns a copy trimmed to the samples actually added.
         */
        fun toArray(): ShortArray = data.copyOf(size)
    }
}
