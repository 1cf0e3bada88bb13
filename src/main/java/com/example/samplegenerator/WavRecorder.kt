/*
 * Streams 16-bit PCM into a WAV file. The constructor truncates the file and writes a 44-byte
 * header with a zero data size. write() appends samples as little-endian bytes and counts them,
 * and close() seeks back to rewrite the header with the real sizes.
 */
package com.example.samplegenerator

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Writes 16-bit PCM to a WAV file. The header's sizes are written again on close, so the file is
 * complete only once it is closed.
 */
class WavRecorder(file: File, private val sampleRate: Int, private val channels: Int) {
    private val out = RandomAccessFile(file, "rw")
    /**
     * Bytes of sample data written so far. header() reads this count, so close() must come after
     * the last write.
     */
    private var dataBytes = 0L

    init {
        out.setLength(0)
        out.write(header())
    }

    fun write(samples: ShortArray) {
        val bytes = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        bytes.asShortBuffer().put(samples)
        out.write(bytes.array())
        // Each 16-bit sample adds 2 bytes, so 44,100 stereo frames add 176,400 bytes.
        dataBytes += bytes.capacity()
    }

    fun close() {
        out.seek(0)
        out.write(header())
        out.close()
    }

    private fun header(): ByteArray {
        val blockAlign = channels * 2
        // The RIFF size counts everything after its own first 8 bytes: 36 header bytes plus the
        // data. For stereo at 44.1 kHz, blockAlign is 4 and the byte rate is 176,400.
        return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt((36 + dataBytes).toInt())
            .put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(channels.toShort())
            .putInt(sampleRate).putInt(sampleRate * blockAlign)
            .putShort(blockAlign.toShort()).putShort(16)
            .put("data".toByteArray()).putInt(dataBytes.toInt())
            .array()
    }
}
