/*
 * A LinearLayout container that reads an animation duration from its XML attributes and loads a
 * fade animation when it is built. A listener field sets the view to GONE once any animation it is
 * attached to ends. A nested saved-state class carries one integer through a Parcel along with the
 * superclass state, and its constructor and writeToParcel must keep the same order.
 */
package com.cyrevik.kholafa2;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
    /**
     * Holds 300 only until the constructor runs, which always reassigns it from the styled
     * attributes.
     */
    private int duration = 300;
    private boolean animating = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        TypedArray attributes = context.obtainStyledAttributes(attributeSet,
                R.styleable.SlidingPanel, 0, 0);
        // If the duration is absent from the XML, it falls back to 300 ms.
        duration = attributes.getInt(R.styleable.SlidingPanel_duration, 300);
        // The TypedArray must be recycled once reading is done, so no attribute may be read after
        // this line.
        attributes.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener()
    {
        @Override
        public final void onAnimationEnd(final Animation animation)
        {
            // GONE rather than INVISIBLE, so the panel also gives up its layout space when the
            // animation finishes.
            setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(final Animation animation)
        {

        }

        @Override
        public final void onAnimationStart(final Animation animation)
        {

        }
    };
    static class SavedState extends BaseSavedState
    {
        int savedValue;

        private SavedState(Parcel in)
        {
            super(in);
            // Reads in the same order writeToParcel writes: superclass state first, then the int;
            // changing either side alone would read the value from the wrong place.
            savedValue = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            super.writeToParcel(out, flags);
            out.writeInt(savedValue);
        }

        /**
         * Parcelable requires this static CREATOR so the framework can rebuild a SavedState from a
         * Parcel, or an array of them by size.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>()
        {
            @Override
            public SavedState createFromParcel(Parcel in)
            {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }
        };
    }
}
