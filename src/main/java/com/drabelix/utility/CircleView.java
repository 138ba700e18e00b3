/*
 * Draws a ring-shaped progress gauge: a gray full circle with a red arc drawn over it. The arc
 * starts at the top and sweeps clockwise by the current angle. onSizeChanged computes the square
 * the ring fits in, and onDraw needs that rectangle. The setters only change the stored angle or
 * the paints, so redrawing is left to the caller.
 */
package com.drabelix.utility;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleView extends View {
	private float angle;
	private int viewWidth;
	private int viewHeight;
	private RectF rect;
	private Paint paint;
	private Paint paintBackground;
	private int strokeWidth;
	/**
	 * Android measures angles clockwise from three o'clock, so 270 puts the start at twelve
	 * o'clock.
	 */
	private final static int START_ANGLE_POINT = 270;
	
	public CircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		strokeWidth = 40;
        paint = new Paint();
        paint.setAntiAlias(true);//开启抗锯齿
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);//外圆弧的宽度
        paint.setColor(Color.RED);//外圆弧颜色
        paintBackground = new Paint();
        paintBackground.setAntiAlias(true);//开启抗锯齿
        paintBackground.setStyle(Paint.Style.STROKE);
        paintBackground.setStrokeWidth(strokeWidth);//背景圆弧的宽度
        paintBackground.setColor(Color.GRAY);//背景圆弧颜色
        
        // The initial sweep is 280 of 360 degrees.
        angle = 280;
	}
	
	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		rect = getRectF(w, h, strokeWidth);
		viewWidth = w;
		viewHeight = h;
		
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawArc(rect, START_ANGLE_POINT, 360, false, paintBackground);
		canvas.drawArc(rect, START_ANGLE_POINT, angle, false, paint);

	}
	
	public float getAngle() {
        return angle;
    }
 
    public void setAngle(float angle) {
        this.angle = angle;
    }
    
    public void setStrokeWidth(int strokeWidth) {
    	this.strokeWidth = strokeWidth;
    	// This uses the last size seen; before onSizeChanged runs, the width and height are still
    	// 0.
    	rect = getRectF(viewWidth, viewHeight, this.strokeWidth);
    	paintBackground.setStrokeWidth(strokeWidth);
    	paint.setStrokeWidth(strokeWidth);
    }
    
    public void setColor(int color){
    	paint.setColor(color);
    }
    
    public void setBackgroundColor(int color){
    	paintBackground.setColor(color);
    }
    
    
    // centered square inset by half the stroke width
    private RectF getRectF(int w, int h, int strokeWidth) {
    	// Halving and then doubling rounds odd sizes down to even; for w=300, h=200 and stroke 40,
    	// sizes=200, topLeft=20, padding=50, paddingTop=0, giving the rectangle (70,20,230,180).
    	int sizes = Math.min(w, h) / 2 * 2;
		int topLeft = strokeWidth/2;
		int padding = (w - sizes) / 2;
		int paddingTop = (h - sizes) / 2;
		return new RectF(padding + topLeft, paddingTop + topLeft, padding + sizes - topLeft, sizes + paddingTop - topLeft); 
    }
}
