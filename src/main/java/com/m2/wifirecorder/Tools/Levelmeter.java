/*
 * Makes a SeekBar into a display-only level meter. Construction builds a two-layer progress
 * drawable from two bitmap resources: the cover image is drawn first, and the background image is
 * drawn over it through a left-anchored horizontal clip, so raising progress uncovers more of the
 * background from the left. Each constructor stores the context before setup, because the bitmaps
 * are decoded through it.
 */
package com.m2.wifirecorder.Tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.m2.wifirecorder.R;

public class Levelmeter extends AppCompatSeekBar {
    Context mcontext;

    public Levelmeter(Context context) {
        super(context);
        // Must be set before setUpMeterProperties, which loads the bitmaps through mcontext.
        mcontext = context;
        setUpMeterProperties();
    }

    public Levelmeter(Context context, AttributeSet attrs) {
        super(context, attrs);
        mcontext = context;
        setUpMeterProperties();
    }

    public Levelmeter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mcontext = context;
        setUpMeterProperties();
    }


    void setUpMeterProperties() {
        try {
            // Removes the thumb; the resource drawable is used only if this throws.
            setThumb(null);

        } catch (Exception e) {
            e.printStackTrace();
            setThumb(getResources().getDrawable(R.drawable.alert_background));

        }
        BuildLevelmeterUI();
        // ClipDrawable levels run 0 to 10000 and the bar scales progress to that range, so
        // progress 6000 of 24000 gives level 2500 and uncovers a quarter of the width.
        setMax(24000);
        // The meter is display-only, so touches are consumed
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

    }

    private void BuildLevelmeterUI() {
        Drawable top = new BitmapDrawable(getResources(), getSoundWavegraphforOverWrite(true));

        Drawable bgDrawable = new BitmapDrawable(getSoundWavegraphforOverWrite(false));
        // Horizontally clipped layer revealed by the progress level
        Drawable backgroundDrawable = new ClipDrawable(bgDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        Drawable levelmeter = new LayerDrawable(new Drawable[]{top, backgroundDrawable});
        // The current progress is saved, the drawable swapped with the old bounds copied over, and
        // then progress is restored, so the new layers are sized and clipped right away.
        int levels = getProgress();
        setProgress(0);
        Rect bounds = getProgressDrawable().getBounds();
        setProgressDrawable(levelmeter);
        getProgressDrawable().setBounds(bounds);
        setProgress(levels);
        // This listener is replaced by the one set in setUpMeterProperties.
        setOnTouchListener(new OnTouchListener() {


            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return false;
            }
        });
    }


    /**
     * true decodes the cover image and false the background image; each call decodes a new bitmap.
     */
    public Bitmap getSoundWavegraphforOverWrite(boolean isCover) {
        Bitmap mutableBitmap;
        if (!isCover)
            mutableBitmap = BitmapFactory.decodeResource(mcontext.getResources(), R.drawable.levelmeter_bg);

        else
            mutableBitmap = BitmapFactory.decodeResource(mcontext.getResources(), R.drawable.levelmetercover);

        return mutableBitmap;

    }
}
