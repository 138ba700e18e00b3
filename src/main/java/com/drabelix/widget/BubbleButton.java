package com.drabelix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;

/**
 * Image button that bounces when pressed: the pressed view grows from FROM_SCALE to full size
 * through MyBounceInterpolator.
 */
public class BubbleButton extends ImageButton {
    private static final float FROM_SCALE = 0.7f;

    private double mDuration = 1.0;
    private double mAmplitude = 0.2;
    private double mFrequency = 5.0;

    public BubbleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * duration is in seconds; amplitude and frequency go to MyBounceInterpolator.
     */
    public void setAAnimationttibute(double duration, double amplitude, double frequency) {
        mDuration = duration;
        mAmplitude = amplitude;
        mFrequency = frequency;
    }

    /**
     * Animates the view passed in, which need not be this button.
     */
    public void doAniMation(View view) {
        // Both pivots are 0.5 of the view itself, so it grows from its centre, from 70% to full
        // size.
        ScaleAnimation animation = new ScaleAnimation(FROM_SCALE, 1.0f, FROM_SCALE, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // Converts seconds to milliseconds. For example, 1.0 gives 1000 ms; fractions of a
        // millisecond are dropped.
        animation.setDuration((long) (mDuration * 1000));
        animation.setInterpolator(new MyBounceInterpolator(mAmplitude, mFrequency));
        view.startAnimation(animation);
    }
}
