/*
 * Shows a modal dialog whose only content is one centered TextView, with an animation drawable
 * drawn below the text. The animation starts in show() and stops in dismiss(). The text size,
 * colors and padding are kept in fields and read only when onCreate builds the view, so the
 * setters take effect only if called before the first show. Integer.MIN_VALUE in a field means
 * "not set", and onCreate then uses a default or skips that setting.
 */
package com.norvevia.jalacam.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.TextView;

public class LoadingDialog extends Dialog {
    private int mDrawableRes;
    private String mText;
    private int mTextColor;
    private int mBgColor;
    private int mTextSizeInSp;
    private int mLeftPadding;
    private int mTopPadding;
    private int mRightPadding;
    private int mButtomPadding;

    private AnimationDrawable mAnimation;

    public static LoadingDialog show(Context context, int drawableRes, String text) {
        LoadingDialog dialog = new LoadingDialog(context, drawableRes, text);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    public LoadingDialog(Context context, int drawRes, String text) {
        // Text defaults to white, and the background is left as "not set" with the MIN_VALUE
        // marker.
        this(context, drawRes, text, Color.WHITE, Integer.MIN_VALUE);
    }

    public LoadingDialog(Context context, int drawRes, String text, int textColor, int bgColor) {
        super(context);
        mDrawableRes = drawRes;
        mText = text;
        mTextColor = textColor;
        mBgColor = bgColor;
        // The MIN_VALUE markers make onCreate fall back to its default paddings and skip setting a
        // text size.
        mTextSizeInSp = Integer.MIN_VALUE;
        mLeftPadding = Integer.MIN_VALUE;
        mTopPadding = Integer.MIN_VALUE;
        mRightPadding = Integer.MIN_VALUE;
        mButtomPadding = Integer.MIN_VALUE;
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView at the end of onCreate, because the platform refuses
        // window features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = this.getWindow();
        Context context = window.getContext();
        TextView tv = new TextView(context);
        tv.setText(mText);
        tv.setGravity(Gravity.CENTER);
        Drawable drawable = ContextCompat.getDrawable(context, mDrawableRes);
        // setCompoundDrawables uses the drawable's bounds as they are, so without explicit bounds
        // the drawable would have zero size and not appear.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        tv.setCompoundDrawables(null, null, null, drawable);
        // Index 3 is the bottom slot set just above. The cast requires mDrawableRes to inflate to
        // an AnimationDrawable, or it throws ClassCastException.
        mAnimation = (AnimationDrawable) tv.getCompoundDrawables()[3];
        // Any non-positive value, including the MIN_VALUE marker, becomes the default: 30 dp on
        // the sides and 10 dp at the top and bottom.
        if (mLeftPadding <= 0) {
            mLeftPadding = 30;
        }
        if (mTopPadding <= 0) {
            mTopPadding = 10;
        }
        if (mRightPadding <= 0) {
            mRightPadding = 30;
        }
        if (mButtomPadding <= 0) {
            mButtomPadding = 10;
        }
        DisplayMetrics outMetrics = context.getResources().getDisplayMetrics();
        // Converts dp to pixels in place, so after this the fields hold pixels. For example, 30 dp
        // at density 2.0 becomes 60 px.
        mLeftPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mLeftPadding,
                outMetrics);
        mTopPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mTopPadding,
                outMetrics);
        mRightPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mRightPadding,
                outMetrics);
        mButtomPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mButtomPadding,
                outMetrics);
        tv.setPadding(mLeftPadding, mTopPadding, mRightPadding, mButtomPadding);
        // A text size is applied only when it is positive; otherwise the TextView keeps its
        // default size.
        if (mTextSizeInSp > 0) {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSizeInSp);
        }
        tv.setTextColor(mTextColor);
        if (mBgColor != Integer.MIN_VALUE) {
            tv.setBackgroundColor(mBgColor);
        }
        setContentView(tv);
    }

    /**
     * Only stores the value, which onCreate reads; calls made after the dialog is first created do
     * not change the shown view.
     */
    public LoadingDialog setTextSize(int size) {
        mTextSizeInSp = size;
        return this;
    }

    public LoadingDialog setTextColor(int color) {
        mTextColor = color;
        return this;
    }

    public LoadingDialog setBackgroundColor(int color) {
        mBgColor = color;
        return this;
    }

    public LoadingDialog setPadding(int left, int top, int right, int buttom) {
        mLeftPadding = left;
        mTopPadding = top;
        mRightPadding = right;
        mButtomPadding = buttom;
        return this;
    }

    @Override
    public void show() {
        super.show();
        // On the first call, super.show() creates the dialog and runs onCreate, which assigns
        // mAnimation, so it is set by this point.
        mAnimation.start();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        mAnimation.stop();
    }
}
