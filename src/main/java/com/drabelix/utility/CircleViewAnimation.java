/*
 * Animates a CircleView's sweep linearly between two angles, following the animation's
 * interpolated time. On each frame it stores the angle and requests a layout pass.
 */
package com.drabelix.utility;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class CircleViewAnimation extends Animation {  
    
    private CircleView circle;  
      
    private float oldAngle;  
    private float newAngle;
  
    public CircleViewAnimation(CircleView circle, int newAngle) {  
        this.oldAngle = circle.getAngle();  
        this.newAngle = newAngle;  
        this.circle = circle;  
    }  
    
    public CircleViewAnimation(CircleView circle, int oldAngle, int newAngle) {  
        this.oldAngle = oldAngle;  
        this.newAngle = newAngle;  
        this.circle = circle;
        // The start angle is applied at once, so the view shows it before the first frame runs.
        this.circle.setAngle(oldAngle);
    } 
  
    @Override  
    protected void applyTransformation(float interpolatedTime, Transformation t) {  
        // Going from 0 to 280, an interpolated time of 0.5 gives 140 degrees.
        float angle = oldAngle + ((newAngle - oldAngle) * interpolatedTime);  
        circle.setAngle(angle);  
        circle.requestLayout();  
    }  
  
}
