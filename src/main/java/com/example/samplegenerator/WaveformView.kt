/*
 * Reduces a track to 1000 peak levels once, in setTrack, then redraws on each setState with the
 * engine snapshot that MainActivity passes in. onDraw draws the peaks, then the loop region and
 * play position from that snapshot. Touches go out through onTouchFraction as a fraction of the
 * view's width.
 */
package com.example.samplegenerator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.max

/**
 * Draws a track's peaks, the loop region and the play position, and reports a touch as a fraction
 * of its width.
 */
class WaveformView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var onTouchFraction: ((Float) -> Unit)? = null
    private var peaks = FloatArray(0)
    private var state: SampleEngine.State? = null
    private val paint = Paint()

    fun setTrack(track: PcmTrack) {
        val buckets = 1000
        // A 20-second track of 882,000 frames gives 882 frames per bucket. Tracks under 1000
        // frames use 1 frame per bucket, which leaves the later buckets at 0.
        val framesPerBucket = max(1, track.frameCount / buckets)
        peaks = FloatArray(buckets) { bucket ->
            var peak = 0
            val start = bucket * framesPerBucket
            for (frame in start until minOf(start + framesPerBucket, track.frameCount)) {
                // Samples are interleaved, so frame f is at indexes 2f and 2f+1; the louder of the
                // two channels counts.
                peak = max(peak, max(abs(track.samples[frame * 2].toInt()), abs(track.samples[frame * 2 + 1].toInt())))
            }
            // Dividing by 32768 maps a full-scale sample to 1.0, which onDraw draws as half the
            // view's height on each side of the middle.
            peak / 32768f
        }
        invalidate()
    }

    fun setState(newState: SampleEngine.State) {
        state = newState
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(context.getColor(R.color.black))
        val middle = height / 2f
        paint.color = context.getColor(R.color.white)
        for (i in peaks.indices) {
            val x = i * width / peaks.size.toFloat()
            canvas.drawLine(x, middle - peaks[i] * middle, x, middle + peaks[i] * middle, paint)
        }
        // Until the first state arrives, only the peaks are drawn.
        val s = state ?: return
        paint.color = context.getColor(R.color.accent)
        if (s.loopBeats > 0) {
            // The loop region is drawn translucent. Alpha is restored afterwards so the
            // play-position bar drawn next stays opaque.
            paint.alpha = 80
            canvas.drawRect(s.getLoopStartProgress() * width, 0f, s.getLoopEndProgress() * width, height.toFloat(), paint)
            paint.alpha = 255
        }
        val position = s.getProgress() * width
        canvas.drawRect(position - 1f, 0f, position + 1f, height.toFloat(), paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning true claims the gesture, so move events keep arriving and a drag keeps
        // reporting fractions. The width check avoids dividing by zero before layout.
        if (width > 0) onTouchFraction?.invoke(event.x / width)
        return true
    }
}
