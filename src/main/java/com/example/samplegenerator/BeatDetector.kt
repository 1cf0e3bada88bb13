/*
 * Estimates tempo, a confidence score and a beat phase from interleaved stereo 16-bit samples.
 * analyze turns up to 180 seconds of audio into an onset-strength curve with one value per
 * 256-frame hop, then thresholds and normalizes it. It scores autocorrelation over the lags for
 * 70–180 BPM, refines the best lag with a parabola, corrects double or half tempo, and folds the
 * curve over the beat period to find a phase. Input under 12 seconds, too few hops for the lag
 * range, or confidence below 0.08 yields zero BPM. detect returns just the BPM.
 */
package com.example.samplegenerator

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

object BeatDetector {
    fun detect(samples: ShortArray, sampleRate: Int = 44_100): Float {
        return analyze(samples, sampleRate).bpm
    }

    fun analyze(samples: ShortArray, sampleRate: Int = 44_100): Result {
        val totalFrames = samples.size / 2
        // Frames are stereo pairs, so under 12 seconds of audio gives an empty result.
        if (totalFrames < sampleRate * 12) return Result(0f, 0f, 0)

        val analyzedFrames = min(totalFrames, sampleRate * 180)
        val hop = 256
        // At 44.1 kHz one hop is about 5.8 ms, giving about 172.3 flux values per second.
        val frames = (analyzedFrames / hop).coerceAtLeast(1)
        val flux = FloatArray(frames)
        var fastEnvelope = 0.0
        var slowEnvelope = 0.0
        var previousDifference = 0.0
        var previousLowEnergy = 0.0
        // One-pole low-pass coefficients for 220 Hz and 35 Hz; at 44.1 kHz they come to about
        // 0.0309 and 0.0050.
        val fastCoefficient = 1.0 - exp(-2.0 * PI * 220.0 / sampleRate)
        val slowCoefficient = 1.0 - exp(-2.0 * PI * 35.0 / sampleRate)

        for (frame in 0 until frames) {
            val start = frame * hop
            var lowEnergy = 0.0
            var difference = 0.0
            var measured = 0
            for (offset in 0 until hop) {
                val sourceFrame = start + offset
                if (sourceFrame >= analyzedFrames) break
                val sampleIndex = sourceFrame * 2
                // Summing both channels and dividing by 65,536 keeps the mono value roughly within
                // -1 to 1.
                val mono = (samples[sampleIndex].toDouble() + samples[sampleIndex + 1]) / 65_536.0
                fastEnvelope += fastCoefficient * (mono - fastEnvelope)
                slowEnvelope += slowCoefficient * (mono - slowEnvelope)
                // The fast envelope minus the slow one keeps mostly content between about 35 and
                // 220 Hz. Both envelopes carry over from hop to hop.
                val currentDifference = fastEnvelope - slowEnvelope
                difference += currentDifference * currentDifference
                lowEnergy += mono * mono
                measured++
            }
            if (measured > 0) {
                difference /= measured
                lowEnergy /= measured
            }

            // Onset-like flux proxy using the difference of a fast and a slow low-pass envelope.
            flux[frame] = (
                max(0.0, difference - previousDifference) * 0.82 +
                    max(0.0, lowEnergy - previousLowEnergy) * 0.18
                ).toFloat()
            // Comparing against exponentially smoothed history makes flux measure a rise above the
            // recent level, not just above the previous hop.
            previousDifference = previousDifference * 0.55 + difference * 0.45
            previousLowEnergy = previousLowEnergy * 0.55 + lowEnergy * 0.45
        }

        // Suppress values below 1.2x the median, then normalize before autocorrelating.
        val sorted = flux.copyOf().also(FloatArray::sort)
        // For an even count, this takes the upper of the two middle values.
        val median = sorted[sorted.size / 2].toDouble()
        var meanFlux = 0.0
        for (i in flux.indices) {
            // Values below 1.2 × median become zero, and the rest are compressed by the square
            // root; for example, median 0.01 and flux 0.021 give sqrt(0.009) ≈ 0.095.
            val positive = sqrt(max(0.0, flux[i] - median * 1.2))
            flux[i] = positive.toFloat()
            meanFlux += flux[i]
        }
        meanFlux /= frames
        var variance = 0.0
        for (value in flux) {
            val delta = value - meanFlux
            variance += delta * delta
        }
        // The floor keeps a flat, all-zero curve from dividing by zero; it stays all zeros.
        val deviation = max(sqrt(variance / frames), 1e-9)
        for (i in flux.indices) {
            flux[i] = ((flux[i] - meanFlux) / deviation).toFloat().coerceAtLeast(0f)
        }

        val framesPerSecond = sampleRate.toDouble() / hop
        // The lag is measured in hops; for example, 120 BPM at 44.1 kHz is 60 × 172.27 / 120 ≈
        // 86.1 hops.
        val lagForBpm: (Double) -> Double = { bpm -> 60.0 * framesPerSecond / bpm }
        val minBpm = 70.0
        val maxBpm = 180.0
        // At 44.1 kHz the lags span 57 to 148. maxLag is also capped at a third of the curve, so
        // every shift overlaps at least two thirds of it.
        val minLag = floor(lagForBpm(maxBpm)).toInt().coerceAtLeast(1)
        val maxLag = ceil(lagForBpm(minBpm)).toInt().coerceAtMost(frames / 3)
        if (maxLag <= minLag) return Result(0f, 0f, 0)

        val correlation = DoubleArray(maxLag - minLag + 1)
        var bestLag = minLag
        var bestScore = Double.NEGATIVE_INFINITY
        for (lag in minLag..maxLag) {
            // Normalized correlation of the curve with itself shifted; shifts outside 1 until size
            // score 0.
            fun corr(shift: Int): Double {
                if (shift <= 0 || shift >= flux.size) return 0.0
                var dot = 0.0
                var left = 0.0
                var right = 0.0
                for (i in shift until flux.size) {
                    val a = flux[i].toDouble()
                    val b = flux[i - shift].toDouble()
                    dot += a * b
                    left += a * a
                    right += b * b
                }
                val denominator = sqrt(left * right)
                return if (denominator > 1e-12) dot / denominator else 0.0
            }
            // Correlation at double and half the lag reinforces the base lag.
            var score = corr(lag) +
                0.38 * corr(lag * 2)
            if (lag / 2 >= minLag) score += 0.20 * corr(lag / 2)
            val candidateBpm = lagForBpm(lag.toDouble())
            // Tempos from 90 to 160 BPM get a 3.5% bonus, which breaks near-ties toward them.
            if (candidateBpm in 90.0..160.0) score *= 1.035
            correlation[lag - minLag] = score
            if (score > bestScore) {
                bestScore = score
                bestLag = lag
            }
        }

        var refinedLag = bestLag.toDouble()
        val index = bestLag - minLag
        // Parabolic refinement runs only when the best lag has neighbours on both sides. For
        // example, scores 0.5, 0.8, 0.6 give an offset of 0.5 × (-0.1) / (-0.5) = +0.1 hop, toward
        // the higher neighbour; the offset is capped at half a hop.
        if (index in 1 until correlation.lastIndex) {
            val y0 = correlation[index - 1]
            val y1 = correlation[index]
            val y2 = correlation[index + 1]
            val curvature = y0 - 2.0 * y1 + y2
            if (abs(curvature) > 1e-9) {
                refinedLag += (0.5 * (y0 - y2) / curvature).coerceIn(-0.5, 0.5)
            }
        }
        var rawBpm = lagForBpm(refinedLag).toFloat()

        // Resolve octave ambiguity: prefer double or half tempo when it scores clearly higher.
        fun weightedAt(bpm: Double): Double {
            // Out-of-range tempos or lags score negative infinity, so a doubled or halved tempo
            // outside 70–180 BPM can never win.
            if (bpm !in minBpm..maxBpm) return Double.NEGATIVE_INFINITY
            val lag = lagForBpm(bpm).roundToInt()
            if (lag !in minLag..maxLag) return Double.NEGATIVE_INFINITY
            return correlation[lag - minLag]
        }
        // Scored at the clamped tempo, so a best lag just outside the range still has a finite base.
        val base = weightedAt(rawBpm.toDouble().coerceIn(minBpm, maxBpm))
        // Doubling is tried first, and either change needs a score 12% above the base.
        if (weightedAt(rawBpm * 2.0) > base * 1.12) rawBpm *= 2.0f
        else if (weightedAt(rawBpm * 0.5) > base * 1.12) rawBpm *= 0.5f
        rawBpm = rawBpm.coerceIn(minBpm.toFloat(), maxBpm.toFloat())

        val sortedCorrelation = correlation.copyOf().also(DoubleArray::sort)
        // Confidence mixes how far the peak stands above the median score with the peak's absolute
        // size. Scores can exceed 1 because of the added harmonic terms, hence the 1.25 scale. For
        // example, max 0.9 and median 0.45 give 0.65 × 0.5 + 0.35 × 0.72 ≈ 0.577.
        val medianScore = sortedCorrelation[sortedCorrelation.size / 2]
        val maximumScore = correlation.maxOrNull() ?: 0.0
        val contrast = if (maximumScore > 1e-9) {
            ((maximumScore - medianScore) / maximumScore).coerceIn(0.0, 1.0)
        } else {
            0.0
        }
        val strength = (maximumScore / 1.25).coerceIn(0.0, 1.0)
        val confidence = (0.65 * contrast + 0.35 * strength).toFloat().coerceIn(0f, 1f)

        // Estimate the beat phase by folding the onset curve over the estimated beat period.
        val beatFrames = max(1, lagForBpm(rawBpm.toDouble()).roundToInt())
        val phaseScores = DoubleArray(beatFrames)
        for (i in flux.indices) phaseScores[i % beatFrames] += flux[i]
        var bestPhase = 0
        var bestPhaseScore = Double.NEGATIVE_INFINITY
        for (phase in 0 until beatFrames) {
            // Neighbouring phases wrap around the period and add 35% each, which favours broad
            // peaks over single spikes.
            val neighbourhood = phaseScores[(phase - 1 + beatFrames) % beatFrames] +
                phaseScores[(phase + 1) % beatFrames]
            val score = phaseScores[phase] + 0.35 * neighbourhood
            if (score > bestPhaseScore) {
                bestPhaseScore = score
                bestPhase = phase
            }
        }
        // Converts the phase from hops to sample frames; for example, phase 10 gives 2,560 frames.
        val beatOffsetFrames = (bestPhase * hop).coerceAtLeast(0)
        // A low-confidence result still reports its confidence, but with zero BPM and offset.
        if (confidence < 0.08f) return Result(0f, confidence, 0)
        return Result(rawBpm, confidence, beatOffsetFrames)
    }

    data class Result(
        val bpm: Float,
        val confidence: Float,
        val beatOffsetFrames: Int,
    )
}
