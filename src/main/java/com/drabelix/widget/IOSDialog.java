/*
 * Shows a modal waiting dialog whose whole view tree is built in onCreate from the values the
 * Builder collected. The Builder starts from defaults (white text, centred, cancelable, clockwise,
 * 60 ms per step), and build() passes itself to the private constructor, which copies those
 * values. onCreate sets a transparent window and puts a rounded box holding a SpinnerView and the
 * message text into it. SpinnerView redraws itself on a timer and advances one bar per frame.
 */
package com.drabelix.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * iOS-style "please wait" dialog: a spinner of twelve fading bars above a message, on a dark
 * rounded box. The views are built in code; the Builder sets it up.
 */
public class IOSDialog extends Dialog {
    /**
     * ARGB colour of the box: alpha 0xCC is 204 of 255, about 80% opaque, over dark grey.
     */
    private static final int BOX_COLOR = 0xCC333333;

    private int mTitleColorRes;
    /**
     * String resource id of the message; 0 leaves the text empty.
     */
    private int mMessageContent;
    private int mMessageContentGravity;
    private boolean mSpinnerClockwise;
    /**
     * Milliseconds between two spinner steps, handed to SpinnerView as stepMs.
     */
    private int mSpinnerDuration;

    /**
     * Only build() calls this. Cancelable and the cancel listener go straight to Dialog, while the
     * view values are kept for onCreate.
     */
    private IOSDialog(Builder builder) {
        super(builder.context);
        mTitleColorRes = builder.titleColorRes;
        mMessageContent = builder.messageContent;
        mMessageContentGravity = builder.messageContentGravity;
        mSpinnerClockwise = builder.spinnerClockwise;
        mSpinnerDuration = builder.spinnerDuration;
        setCancelable(builder.cancelable);
        setOnCancelListener(builder.onCancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, so it runs before the layout is
        // built.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background leaves only the rounded box visible; otherwise the
        // default dialog frame would show around it.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Context context = getContext();
        // Sizes below are in dp and are multiplied by density: at density 2 the padding is 32 px,
        // the corner radius 24 px and the spinner 80 px square.
        float density = context.getResources().getDisplayMetrics().density;

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = (int) (16 * density);
        layout.setPadding(padding, padding, padding, padding);
        GradientDrawable box = new GradientDrawable();
        box.setColor(BOX_COLOR);
        box.setCornerRadius(12 * density);
        layout.setBackground(box);

        int spinnerSize = (int) (40 * density);
        layout.addView(new SpinnerView(context, mSpinnerClockwise, mSpinnerDuration),
                new LinearLayout.LayoutParams(spinnerSize, spinnerSize));

        // The dialog has no title, so the title colour is the colour of its only text.
        TextView message = new TextView(context);
        // A colour resource of 0 means unset, so the text is white; any other id is resolved to a
        // colour.
        message.setTextColor(mTitleColorRes != 0 ? ContextCompat.getColor(context, mTitleColorRes) : Color.WHITE);
        message.setGravity(mMessageContentGravity);
        // Half the box padding (8 dp) separates the text from the spinner above it.
        message.setPadding(0, padding / 2, 0, 0);
        // setText(int) looks up a resource, so 0 is skipped rather than looked up.
        if (mMessageContent != 0) {
            message.setText(mMessageContent);
        }
        layout.addView(message, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(layout);
    }

    /**
     * Twelve bars round a centre; the leading bar is brightest and the ones behind it fade. It
     * moves one bar every stepMs milliseconds, clockwise or not.
     */
    private static class SpinnerView extends View {
        private static final int BARS = 12;

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final boolean clockwise;
        private final int stepMs;
        private int step = 0;

        SpinnerView(Context context, boolean clockwise, int stepMs) {
            super(context);
            this.clockwise = clockwise;
            this.stepMs = stepMs;
            paint.setColor(Color.WHITE);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            // Half the smaller side, so the bars stay inside a view that is not square.
            float radius = Math.min(cx, cy);
            paint.setStrokeWidth(radius / 6);
            for (int i = 0; i < BARS; i++) {
                // Bar i sits i positions behind the leading bar. Clockwise, at step 3 bar 0 is at
                // position 3 and bar 1 at 2; the other direction flips both signs.
                int position = clockwise ? step - i : -step + i;
                // Alpha falls by i*200/12 in integer steps, from 255 for the leading bar to 255 -
                // 183 = 72 for bar 11.
                paint.setAlpha(255 - i * 200 / BARS);
                canvas.save();
                // Each position is 360/12 = 30 degrees, so whole turns of step repeat the same
                // picture.
                canvas.rotate(position * 360f / BARS, cx, cy);
                // Before rotation each bar is vertical, from 45% to 85% of the radius above the
                // centre.
                canvas.drawLine(cx, cy - radius * 0.45f, cx, cy - radius * 0.85f, paint);
                canvas.restore();
            }
            step++;
            // Each draw schedules the next one, so the spinner keeps moving for as long as the
            // view is drawn.
            postInvalidateDelayed(stepMs);
        }
    }

    /**
     * Collects the dialog settings. Every setter returns the builder, so calls can be chained.
     */
    public static class Builder {
        private Context context;
        private DialogInterface.OnCancelListener onCancelListener = null;
        private int titleColorRes = 0;
        private int messageContent = 0;
        private boolean cancelable = true;
        private boolean spinnerClockwise = true;
        /**
         * At 60 ms per step, one full turn of twelve steps takes 720 ms.
         */
        private int spinnerDuration = 60;
        private int messageContentGravity = Gravity.CENTER;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
            this.onCancelListener = onCancelListener;
            return this;
        }

        public Builder setTitleColorRes(int titleColorRes) {
            this.titleColorRes = titleColorRes;
            return this;
        }

        public Builder setMessageContent(int messageContent) {
            this.messageContent = messageContent;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setSpinnerClockwise(boolean spinnerClockwise) {
            this.spinnerClockwise = spinnerClockwise;
            return this;
        }

        /**
         * Milliseconds per step of the spinner; a turn takes twelve steps.
         */
        public Builder setSpinnerDuration(int spinnerDuration) {
            this.spinnerDuration = spinnerDuration;
            return this;
        }

        public Builder setMessageContentGravity(int messageContentGravity) {
            this.messageContentGravity = messageContentGravity;
            return this;
        }

        /**
         * Each call makes a new dialog from the current settings, so one builder can make several.
         */
        public IOSDialog build() {
            return new IOSDialog(this);
        }
    }
}
