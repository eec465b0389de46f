package com.prinotra.android.YouFace;

import android.content.Context;
import android.widget.SeekBar;

/** SeekBar that reports the user's drags and releases; setNewProgress moves it silently. */
public class ValueSlider extends SeekBar {
    public interface ValueSliderListener {
        void onProgressChanged(int value);
        void onStopTracking(int value);
    }

    private ValueSliderListener listener = null;

    public ValueSlider(Context context) {
        super(context);
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && listener != null) listener.onProgressChanged(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null) listener.onStopTracking(seekBar.getProgress());
            }
        });
    }

    public void setListener(ValueSliderListener listener) {
        this.listener = listener;
    }

    public void setNewProgress(int value) {
        setProgress(value);
    }
}
