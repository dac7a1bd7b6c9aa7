/*
 * A horizontal LinearLayout of equally wide star ImageViews whose count, drawables, margins and
 * starting rating come from XML attributes. The rating is stored as a zero-based star index and
 * exposed one-based through getRating, setRating and OnChangeListener. Pressing or dragging
 * selects every star up to the finger, and lifting reports the result. setClickable turns this by
 * adding or removing the touch listener.
 */
package com.prinorix.supportlibrarybyleol.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.prinorix.supportlibrarybyleol.R;

public class RatingBar extends LinearLayout{

    public interface OnChangeListener{
        void onChange(int rate);
    }
    private ImageView[] arrayStars;
    private Drawable selectedDrawable;
    private Drawable unselectedDrawable ;
    private int maxStars = 5;
    /**
     * Zero-based index of the last selected star, so getRating returns it plus one.
     */
    private int rating = 0;
    private OnChangeListener onChangeListener;
    private boolean isClickable = true;

    View.OnTouchListener onTouch;

    public RatingBar(Context context) {
        super(context);
        init(context, null, 0);
    }
    public RatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public RatingBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }
    private void init(Context context, AttributeSet attrs, int defStyle) {
        // With the one-argument constructor attrs is null, so each value below falls back to its
        // default.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RatingBar, defStyle, 0);
        if(a != null){
            selectedDrawable = a.getDrawable(R.styleable.RatingBar_selected);
            if(selectedDrawable == null) selectedDrawable = context.getResources().getDrawable(android.R.drawable.btn_star_big_on);
            unselectedDrawable = a.getDrawable(R.styleable.RatingBar_unselected);
            if(unselectedDrawable == null) unselectedDrawable = context.getResources().getDrawable(android.R.drawable.btn_star_big_off);
            maxStars = a.getInt(R.styleable.RatingBar_maxStars, 5);
            rating = a.getInt(R.styleable.RatingBar_rating, 0);
            // Keeps the zero-based rating within the stars. With maxStars 5, a rating of 7 becomes
            // 4, the last star, and -2 becomes 0.
            if(maxStars <= 0) maxStars = 5;
            if(rating < 0) rating = 0;
            if(rating >= maxStars) rating = maxStars - 1;
            arrayStars = new ImageView[maxStars];

            setOrientation(HORIZONTAL);
            // Zero width with weight 1 makes the stars share the width equally. All stars share
            // this one params object.
            LayoutParams llParams = new LayoutParams(0,LayoutParams.MATCH_PARENT);
            llParams.weight = 1;
            // Each side uses its own margin attribute, then the common star_margin, then 0.
            llParams.topMargin=a.getDimensionPixelOffset(R.styleable.RatingBar_star_margin_top, a.getDimensionPixelOffset(R.styleable.RatingBar_star_margin, 0));
            llParams.bottomMargin=a.getDimensionPixelOffset(R.styleable.RatingBar_star_margin_bottom, a.getDimensionPixelOffset(R.styleable.RatingBar_star_margin, 0));
            llParams.leftMargin=a.getDimensionPixelOffset(R.styleable.RatingBar_star_margin_left, a.getDimensionPixelOffset(R.styleable.RatingBar_star_margin, 0));
            llParams.rightMargin=a.getDimensionPixelOffset(R.styleable.RatingBar_star_margin_right, a.getDimensionPixelOffset(R.styleable.RatingBar_star_margin, 0));

            for(int i = 0; i < maxStars; i++){
                arrayStars[i] = new ImageView(context);
                arrayStars[i].setImageDrawable(unselectedDrawable);
                addView(arrayStars[i], llParams);
            }
            // Converts the zero-based attribute to setRating's one-based argument. Without the
            // attribute all stars show unselected, yet rating stays 0, so getRating returns 1.
            if(a.hasValue(R.styleable.RatingBar_rating)) setRating(rating + 1);

            onTouch = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch(event.getAction()){
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_MOVE:
                            // Compares the touch X with each star's horizontal midpoint. Example:
                            // five 100 px stars have midpoints 50, 150, 250 and so on, so x = 260
                            // selects stars 0 to 2 and leaves rating at 2, later reported as 3.
                            // Star 0 is always selected.
                            for(int i = 0; i < maxStars; i++){
                                int[] parentPosition = new int[2];
                                arrayStars[i].getLocationInWindow(parentPosition);
                                int loc = (arrayStars[i].getLeft() + arrayStars[i].getRight())/2;
                                if(i > 0 && event.getX() < loc){
                                    arrayStars[i].setImageDrawable(unselectedDrawable);
                                }
                                else{
                                    arrayStars[i].setImageDrawable(selectedDrawable);
                                    rating = i;
                                }
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            // Reports only when the gesture ends, one-based, rather than on every
                            // move.
                            if(onChangeListener != null) onChangeListener.onChange(rating + 1);
                            break;
                    }

                    // Consuming DOWN is what makes the view receive the following MOVE and UP
                    // events.
                    return true;
                }
            };
            setOnTouchListener(onTouch);
            a.recycle();
        }
    }

    public void setOnChangeListener(OnChangeListener onChangeListener){
        this.onChangeListener = onChangeListener;
    }

    public int getMaxStars(){
        return maxStars;
    }

    public int getRating(){
        return rating + 1;
    }

    /**
     * rate is one-based and not clamped. rate 3 selects stars 0 to 2 and stores 2. rate 0 selects
     * none and stores -1. Any value above maxStars selects all stars.
     */
    public void setRating(int rate){
        rating = rate - 1;
        for(int i = 0; i < maxStars; i++){
            if(i < rate)
                arrayStars[i].setImageDrawable(selectedDrawable);
            else
                arrayStars[i].setImageDrawable(unselectedDrawable);
        }
        // Fires for programmatic changes as well, but not during init, where no listener is set
        // yet.
        if(onChangeListener != null)
            onChangeListener.onChange(rate);
    }

    @Override
    public void setClickable(boolean click){
        isClickable = click;
        // Disabling removes the touch listener, so touches no longer change the stars, while
        // setRating still works.
        if(click == true){
            setOnTouchListener(onTouch);
        }
        else{
            setOnTouchListener(null);
        }
    }

    @Override
    public boolean isClickable(){
        return isClickable;
    }
}
