/*
 * A vertical value slider built from a rotated SeekBar. The constructor turns the view by -90
 * degrees and installs one change listener that forwards to a single ValueSliderListener. layout
 * swaps the box's width and height so that the turned bar fills it. Only user-made progress
 * changes reach the listener, which is what lets setNewProgress move the bar without an echo.
 */
package com.prinotra.android.YouFace;

import android.content.Context;
import android.widget.SeekBar;

/**
 * Upright SeekBar (0 at the bottom) that reports the user's drags and releases; setNewProgress
 * moves it silently.
 */
public class ValueSlider extends SeekBar {
    public interface ValueSliderListener {
        void onProgressChanged(int value);
        void onStopTracking(int value);
    }

    /**
     * Null until setListener is called; both callbacks check it, so any event before then is
     * dropped.
     */
    private ValueSliderListener listener = null;

    public ValueSlider(Context context) {
        super(context);
        setRotation(-90);
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is false for setProgress calls, so moves made through setNewProgress
                // never reach the listener.
                if (fromUser && listener != null) listener.onProgressChanged(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Reports the final position on release, whether or not the last change came from
                // the user.
                if (listener != null) listener.onStopTracking(seekBar.getProgress());
            }
        });
    }

    /** Lays the bar out across the given box, centred in it; the rotation turns it upright. */
    @Override
    public void layout(int l, int t, int r, int b) {
        // Half-width and half-height are taken crosswise. For the box 0,0,100,400 this gives
        // cx=50, cy=200, hw=200 and hh=50, so the bar is laid out 400 wide and 100 high around the
        // box centre. The rotation then shows it 100 wide and 400 high.
        int cx = (l + r) / 2, cy = (t + b) / 2, hw = (b - t) / 2, hh = (r - l) / 2;
        super.layout(cx - hw, cy - hh, cx + hw, cy + hh);
    }

    public void setListener(ValueSliderListener listener) {
        this.listener = listener;
    }

    public void setNewProgress(int value) {
        setProgress(value);
    }
}
