/*
 * Turns touches on a square directional pad into direction keys. onTouch reads up to two pointers,
 * and getArea sorts each point into the center circle, one of four triangular direction zones, or
 * outside; the results are kept in pressArea1 and pressArea2. Whenever either stored area changes,
 * PressProcess merges the pair into one Key and passes it to the subclass through onPressChange,
 * while two ImageView layers are shown or hidden to highlight each finger's zone. setImageView
 * must succeed before touches are handled, because it supplies the layers, the pad size and the
 * center radius.
 */
package com.drabelix.widget;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bronci.jalacam.R;

public abstract class JoystickTouchListener implements View.OnTouchListener {

    /**
     * Pad size in pixels and center radius; these defaults are replaced by setImageView, which
     * onTouch needs before it does anything.
     */
    private int width = 1000, height = 1000;
    private int centerX = width / 2, centerY = height / 2;
    private int radius = 250;
    private ImageView imageLayer1, imageLayer2;
    /**
     * Area codes returned by getArea; PRESS_OUTSIDE (-1) also marks a finger that is not down.
     */
    private final  int PRESS_UP = 1, PRESS_DOWN = 2, PRESS_LEFT = 3,
    PRESS_RIGHT = 4, PRESS_CENTER = 0, PRESS_OUTSIDE = -1;

    /**
     * Last area reported for each finger, compared in onPressed so that a callback fires only on
     * change; setImageView resets both to -1.
     */
    private int pressArea1, pressArea2;

    /**
     * Returns false and changes nothing if either layer is null. Otherwise the radius is 16% of
     * the width, so a width of 1000 gives a radius of 160, and both stored areas reset to outside.
     */
    public boolean setImageView(ImageView gamePad1, ImageView gamePad2, int width, int height){
        if(gamePad1 == null || gamePad2 == null)
            return false;

        imageLayer1 = gamePad1;
        imageLayer2 = gamePad2;
        
        this.width = width;
    	this.height = height;
        this.centerX = width / 2;
        this.centerY = height / 2;
        this.radius = (int)(width * 0.16);
        
        pressArea1 = -1;
        pressArea2 = -1;

        return true;
    }

    /**
     * Stores the area for pointer 1 or 2 and recomputes the key only when it differs from the
     * stored one, so repeated moves inside one zone produce no callback; any other pointer number
     * is ignored.
     */
    protected void onPressed(int whichPointer, int area){
    	
    	if(whichPointer == 1 && pressArea1 != area){
        	pressArea1 = area;
            PressProcess(pressArea1, pressArea2);
    	}
    	else if(whichPointer == 2 && pressArea2 != area){
    		pressArea2 = area;
            PressProcess(pressArea1, pressArea2);
    	}
    }


    // Combines the areas of both pointers into a single key; opposite directions cancel each other
    private void PressProcess(int pressArea1, int pressArea2){

        // Center on either finger wins over every other pair. Example: UP and LEFT give UP_LEFT,
        // and UP with outside or UP twice gives UP; both outside, or any pair no branch matches,
        // falls through to CANCEL.
        if(pressArea1 == PRESS_CENTER || pressArea2 == PRESS_CENTER)
            onPressChange(Key.CENTER);
        else if((pressArea1 == PRESS_UP && pressArea2 == PRESS_DOWN)
                    || (pressArea2 == PRESS_UP && pressArea1 == PRESS_DOWN)){
            onPressChange(Key.CANCEL);
        }
        else if ((pressArea1 == PRESS_LEFT && pressArea2 == PRESS_RIGHT)
                || (pressArea2 == PRESS_LEFT && pressArea1 == PRESS_RIGHT)){
        	onPressChange(Key.CANCEL);
        }
        else if ((pressArea1 == PRESS_UP && pressArea2 == PRESS_OUTSIDE)
                || (pressArea2 == PRESS_UP && pressArea1 == PRESS_OUTSIDE)
                || (pressArea2 == PRESS_UP && pressArea1 == PRESS_UP)){
        	onPressChange(Key.UP);
        }
        else if ((pressArea1 == PRESS_DOWN && pressArea2 == PRESS_OUTSIDE)
                || (pressArea2 == PRESS_DOWN && pressArea1 == PRESS_OUTSIDE)
                || (pressArea2 == PRESS_DOWN && pressArea1 == PRESS_DOWN)){
        	onPressChange(Key.DOWN);
        }
        else if ((pressArea1 == PRESS_LEFT && pressArea2 == PRESS_OUTSIDE)
                || (pressArea2 == PRESS_LEFT && pressArea1 == PRESS_OUTSIDE)
                || (pressArea2 == PRESS_LEFT && pressArea1 == PRESS_LEFT)){
        	onPressChange(Key.LEFT);
        }
        else if ((pressArea1 == PRESS_RIGHT && pressArea2 == PRESS_OUTSIDE)
                || (pressArea2 == PRESS_RIGHT && pressArea1 == PRESS_OUTSIDE)
                || (pressArea2 == PRESS_RIGHT && pressArea1 == PRESS_RIGHT)){
        	onPressChange(Key.RIGHT);
        }
        else if ((pressArea1 == PRESS_UP && pressArea2 == PRESS_LEFT)
                || (pressArea1 == PRESS_LEFT && pressArea2 == PRESS_UP)){
        	onPressChange(Key.UP_LEFT);
        }
        else if ((pressArea1 == PRESS_UP && pressArea2 == PRESS_RIGHT)
                || (pressArea1 == PRESS_RIGHT && pressArea2 == PRESS_UP)){
        	onPressChange(Key.UP_RIGHT);
        }
        else if ((pressArea1 == PRESS_DOWN && pressArea2 == PRESS_LEFT)
                || (pressArea1 == PRESS_LEFT && pressArea2 == PRESS_DOWN)){
        	onPressChange(Key.DOWN_LEFT);
        }
        else if ((pressArea1 == PRESS_DOWN && pressArea2 == PRESS_RIGHT)
                || (pressArea1 == PRESS_RIGHT && pressArea2 == PRESS_DOWN)){
        	onPressChange(Key.DOWN_RIGHT);
        }
        else{
        	onPressChange(Key.CANCEL);
		}
    }
    
    
    // Center circle first, then the pad is split into triangles along its diagonals
    private int getArea(float x, float y){

        // Squared distance; the square root is taken only in the radius test.
        float distance = (x - centerX) * (x - centerX) + (y - centerY) * (y - centerY);

        // Diagonal bounds: a point on or above the line y = x has y <= bottomRight, and one on or
        // above the line y = height - x has y <= upRight.
        int upLeft = (int) y,
                bottomLeft = (int) (height - y),
                upRight = (int) (height - x),
                bottomRight = (int) x;


        if(Math.sqrt(distance) <= radius){
            return PRESS_CENTER;
        }
        else if((x <= (width / 2) && x >= 0) && (y <= bottomRight && y >= 0)){
            return PRESS_UP;
        }
        else if((x > (width / 2) && x <= width) && (y <= upRight && y >= 0)){
            return PRESS_UP;
        }
        else if(((x > (width / 2) && x <= width) && (y > bottomRight && y <= height))
                || ((x <= (width / 2) && x >= 0) && (y > upRight && y <= height))){
            return PRESS_DOWN;
        }
        else if((y <= (height / 2) && y >= 0) && (x <= upLeft && x >= 0)){
            return PRESS_LEFT;
        }
        else if((y > (height / 2) && y <= height) && (x <= bottomLeft && x >= 0)){
            return PRESS_LEFT;
        }
        else if((y <= (height / 2) && y >= 0) && (x > bottomLeft && x <= width)){
            return PRESS_RIGHT;
        }
        else if((y > (height / 2) && y <= height) && (x > upLeft && x <= width)){
            return PRESS_RIGHT;
        }
        else return PRESS_OUTSIDE;
    }


    public enum Key{CENTER, UP, DOWN, LEFT, RIGHT, UP_LEFT, UP_RIGHT, DOWN_LEFT, DOWN_RIGHT, CANCEL}
    /**
     * Called from PressProcess each time either finger's stored area changes, including the CANCEL
     * sent when all fingers lift.
     */
    public abstract void onPressChange(Key key);




    private void pressUpEffect(View view){
        view.setVisibility(View.GONE);
    }

    /**
     * Shows the layer and picks the image for the area; an area with no case, such as
     * PRESS_OUTSIDE, keeps whatever image the layer already held.
     */
    private void pressDownEffect(ImageView view, int area){

        view.setVisibility(View.VISIBLE);

        switch (area){
            case PRESS_CENTER:
                view.setImageResource(R.drawable.arrowkeys6);
                break;
            case PRESS_UP:
                view.setImageResource(R.drawable.arrowkeys2);
                break;
            case PRESS_DOWN:
                view.setImageResource(R.drawable.arrowkeys4);
                break;
            case PRESS_LEFT:
                view.setImageResource(R.drawable.arrowkeys5);
                break;
            case PRESS_RIGHT:
                view.setImageResource(R.drawable.arrowkeys3);
                break;
        }
    }
    
    

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        if(imageLayer1 == null || imageLayer2 == null) return false;

        // area2 stays -1 unless exactly two pointers are down.
        int area1 = -1,area2 = -1;
        float x = motionEvent.getX(0);
        float y = motionEvent.getY(0);
        area1 = getArea(x, y);
        // When the first pointer is outside the pad, its highlight is hidden and no state changes
        // except on the final lift, so a second pointer is not read either.
        if(area1 < 0 && motionEvent.getActionMasked() != MotionEvent.ACTION_UP){
        	pressUpEffect(imageLayer1);
        	return false;
        }
        if(motionEvent.getPointerCount() == 2){
            x = motionEvent.getX(1);
            y = motionEvent.getY(1);
            area2 = getArea(x, y);
        }

        switch(motionEvent.getActionMasked()){

            case MotionEvent.ACTION_POINTER_DOWN:
                // The new finger is index 1 in this event, which is the index area2 was read from.
                pressDownEffect(imageLayer2, area2);
                onPressed(2, area2);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Action index 0 means the first pointer lifted, so the remaining finger takes over
                // pointer 1; any other index maps to pointer 2.
                int whichButton = motionEvent.getActionIndex();
                // Writes the fields directly instead of going through onPressed, so the key is
                // recomputed even when the area is unchanged, and the highlight moves from the
                // second layer to the first.
                if(whichButton == 0){
                	pressUpEffect(imageLayer2);
                	pressDownEffect(imageLayer1, area2);
                	pressArea1 = area2;
                	pressArea2 = -1;
                	PressProcess(pressArea1, pressArea2);
                }
                else{
                	pressUpEffect(imageLayer2);
                	onPressed(2, -1);
                }
                break;
            case MotionEvent.ACTION_DOWN:
                pressDownEffect(imageLayer1, area1);
                onPressed(1, area1);
                break;
            // Last finger lifted: both areas become -1, and once both are -1 PressProcess sends
            // CANCEL. Example: after UP alone, onPressed(1, -1) yields CANCEL, and onPressed(2,
            // -1) does nothing because pointer 2 is already -1.
            case MotionEvent.ACTION_UP:
                pressUpEffect(imageLayer1);
                pressUpEffect(imageLayer2);
                onPressed(1, -1);
                onPressed(2, -1);
                break;
            // Each finger's layer and area are refreshed, and onPressed filters out moves that
            // stay in the same zone.
            case MotionEvent.ACTION_MOVE:
                pressDownEffect(imageLayer1, area1);
                onPressed(1, area1);
                if(motionEvent.getPointerCount() == 2){
                    pressDownEffect(imageLayer2, area2);
                    onPressed(2, area2);
                }
                break;
        }

        // Not consuming the event lets it continue to the view's own touch handling.
        return false;
    }
}
