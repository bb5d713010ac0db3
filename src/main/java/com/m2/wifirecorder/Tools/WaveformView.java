/*
 * Draws the latest audio buffer as a white line over a fixed dark background. updateAudioData
 * keeps copies of buffers in a history list capped at HISTORY_SIZE, then locks the surface canvas,
 * redraws each stored buffer and posts the frame, all on the calling thread. The method is
 * synchronized, so concurrent callers cannot interleave list edits and drawing.
 */
package com.m2.wifirecorder.Tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.util.LinkedList;

public class WaveformView extends SurfaceView {
    /**
     * With a size of one, only the newest buffer is kept and drawn.
     */
    private static final int HISTORY_SIZE = 1;
    /**
     * Byte samples run from -128 to 127, so the trace reaches about 127/250, roughly half of the
     * half-height, on each side of the centre.
     */
    private static final float MAX_AMPLITUDE_TO_DRAW = 250.0f;
    private final LinkedList<byte[]> mAudioData = new LinkedList<byte[]>();
    private final Paint mPaint = new Paint();


    public WaveformView(Context context) {
        this(context, null);
    }

    public WaveformView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveformView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(0f);
        mPaint.setAntiAlias(true);
    }

    public synchronized void updateAudioData(byte[] buffer) {
        byte[] rawSamples;
        // When the history is full, reuse the oldest buffer instead of allocating a new one
        if (mAudioData.size() == HISTORY_SIZE) {
            // With HISTORY_SIZE 1, size/2 is 0, so this loop body never runs.
            for (int x = 1; x < mAudioData.size() / 2; x++) {
                mAudioData.removeFirst();
            }
            rawSamples = mAudioData.removeFirst();
            // Copies into the reused buffer, which must be at least as long as buffer or
            // arraycopy throws.
            System.arraycopy(buffer, 0, rawSamples, 0, buffer.length);
        } else {
            // Cloned so that later changes to the caller's array do not alter the stored samples.
            rawSamples = buffer.clone();
        }

        mAudioData.addLast(rawSamples);

        // lockCanvas returns null while the surface is not ready; the frame is then skipped, but
        // the samples stay stored.
        final Canvas canvas = getHolder().lockCanvas();
        if (canvas != null) {
            drawWaveform(canvas);
            getHolder().unlockCanvasAndPost(canvas);
        }
    }

    private void drawWaveform(Canvas canvas) {
        canvas.drawColor(Color.argb(255, 32, 0x3e, 0x4d));

        final float width = getWidth();
        final float height = getHeight();
        final float centerY = height / 2;


        for (byte[] rawSamples : mAudioData) {
            mPaint.setColor(Color.WHITE);

            float lastX = -1;
            float lastY = -1;
            // One point per pixel column; for width 400 and 800 samples, column 100 reads index
            // 200.
            for (int i = 0; i < width; i++) {
                int index = (int) ((i / width) * rawSamples.length);
                float sample = rawSamples[index];
                // Sample 0 maps to centerY; with height 200, sample 125 gives 0.5 * 100 + 100 =
                // 150, below centre because y grows downward.
                float y = (sample / MAX_AMPLITUDE_TO_DRAW) * centerY + centerY;

                // The -1 sentinel skips drawing at the first column, which has no previous point.
                if (lastX != -1) {
                    canvas.drawLine(lastX, lastY, i, y, mPaint);
                }

                lastX = i;
                lastY = y;
            }

        }
    }
}
