package com.example.samplegenerator

/**
 * A decoded track: interleaved 16-bit stereo samples at 44.1 kHz, with its title, artist and the
 * tempo that BeatDetector found (0 when none is known).
 */
data class PcmTrack(
    val samples: ShortArray,
    val title: String,
    val artist: String,
    val bpm: Float = 0f,
    val bpmConfidence: Float = 0f,
    val beatOffsetFrames: Int = 0,
) {
    val frameCount: Int get() = samples.size / 2
}
