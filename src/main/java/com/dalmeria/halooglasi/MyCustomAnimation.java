/*
 * Animates a view's height or width between zero and a target size inside a LinearLayout, to
 * expand or collapse it. The constructor takes the current size as the target and sets the
 * starting size. Each frame, applyTransformation scales that target by the interpolated time. On
 * the last frame an expanded view is left at wrap content and a collapsed one is hidden.
 */
package com.dalmeria.halooglasi;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

public class MyCustomAnimation extends Animation {

    public static final int EXPAND = 0;
    public static final int COLLAPSE = 1;

    public static final int HEIGHT = 0;
    public static final int WIDTH = 1;

    private final View mView;
    private final LinearLayout.LayoutParams mLayoutParams;
    private final int mType;
    private final int mDimension;

    private int mEnd;

    /**
     * Initialize the animation
     * @param view The layout we want to animate
     * @param duration The duration of the animation, in ms
     */
    public MyCustomAnimation(View view, int duration, int type, int dimension) {
        setDuration(duration);
        mView = view;
        // The cast requires the view to sit in a LinearLayout; the same params object is changed
        // on every frame.
        mLayoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        mType = type;
        mDimension = dimension;

        // Decide the ending value...
        if (mType == EXPAND) {
            if(mDimension == HEIGHT) {
                // Reads the laid-out size, so the view must already have been measured; a zero
                // here gives an animation that never grows, unless setHeight or setWidth supplies
                // the target.
                mEnd = mView.getHeight();
                mLayoutParams.height = 0;
            } else {
                mEnd = mView.getWidth();
                mLayoutParams.width = 0;
            }
        } else {
            if(mDimension == HEIGHT) {
                mEnd = mView.getHeight();
                mLayoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            } else {
                mEnd = mView.getWidth();
                mLayoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            }
        }

        // Made visible so that a view which starts hidden can expand.
        view.setVisibility(View.VISIBLE);
    }

    public int getHeight() {
        return mView.getHeight();
    }

    /**
     * Both setters write the same target, so the dimension chosen at construction decides which
     * side it applies to.
     */
    public void setHeight(int height) {
        mEnd = height;
    }

    public int getWidth() {
        return mView.getWidth();
    }

    public void setWidth(int width) {
        mEnd = width;
    }

    /**
     * Applies the transformation onto the layout we are animating
     */
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (interpolatedTime < 1.0f) {
            if (mType == EXPAND) {
                if(mDimension == HEIGHT) {
                    // Linear growth: with a target of 200 and a time of 0.25 the height is 50,
                    // while a collapse at that time gives 150.
                    mLayoutParams.height = (int) (mEnd * interpolatedTime);
                } else {
                    mLayoutParams.width = (int) (mEnd * interpolatedTime);
                }
            } else {
                if(mDimension == HEIGHT) {
                    mLayoutParams.height = (int) (mEnd * (1 - interpolatedTime));
                } else {
                    mLayoutParams.width = (int) (mEnd * (1 - interpolatedTime));
                }
            }

            mView.requestLayout();
        } else {
            if (mType == EXPAND) {
                if(mDimension == HEIGHT) {
                    // Ending at wrap content rather than the fixed target lets the view follow
                    // later content changes.
                    mLayoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    mView.requestLayout();
                } else {
                    mLayoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                    mView.requestLayout();
                }
            } else {
                mView.setVisibility(View.GONE);
            }
        }

        super.applyTransformation(interpolatedTime, t);
    }
}
