/*
 * An ImageView that tints its drawable through a color filter. The color comes from a
 * ColorStateList, picked by the view's current drawable state, and is applied with a PorterDuff
 * mode that starts as SRC_IN. Both constructors read the tint from XML attributes and apply it at
 * once. setTint replaces the tint and the mode at run time. drawableStateChanged applies the
 * filter again when a stateful list needs a different color, for example for a pressed state.
 */
package com.cyrevik.kholafa2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView
{
    /**
     * Null means no tint; applyTint then leaves the current color filter untouched.
     */
    private ColorStateList tint;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(
            final Context context,
            final AttributeSet attrs
    )
    {
        super(context, attrs);
        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(
            final Context context,
            final AttributeSet attrs,
            final int defStyle
    )
    {
        super(context, attrs, defStyle);
        loadTintAttributes(context, attrs, defStyle);
    }

    private void applyTint()
    {
        if (tint != null)
        {
            // A state with no matching entry falls back to transparent, which under the default
            // SRC_IN mode makes the image draw fully transparent.
            setColorFilter(tint.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
        }
    }

    private void loadTintAttributes(
            final Context context,
            final AttributeSet attrs,
            final int defStyle
    )
    {
        // A missing resource is caught, leaving tint as it was (null during construction), so the
        // view draws untinted.
        try
        {
            if (context != null)
            {
                // Use the support library's TypedArray wrapper.

                TintTypedArray attributes = TintTypedArray.obtainStyledAttributes(
                        context, attrs, R.styleable.TintableImageView, defStyle, 0);
                int tintResourceId = attributes.getResourceId(R.styleable.TintableImageView_tint, 0);
                // A resource id is tried first so color-selector resources resolve through
                // AppCompatResources; an id of 0 means an inline color or no attribute, and
                // getColorStateList then returns the list or null.
                if (tintResourceId != 0)
                {
                    tint = AppCompatResources.getColorStateList(context, tintResourceId);
                }
                else
                {
                    tint = attributes.getColorStateList(R.styleable.TintableImageView_tint);
                }
                // Recycled before applyTint, which only uses the already-read tint field.
                attributes.recycle();

                applyTint();
            }
        }
        catch (Resources.NotFoundException e)
        {

        }
    }

    public final void setTint(
            final ColorStateList tint,
            final PorterDuff.Mode tintMode
    )
    {
        this.tint = tint;
        this.tintMode = tintMode;

        // This view's tint can be dynamically updated.

        if (tint != null)
        {
            super.setColorFilter(tint.getColorForState(getDrawableState(), Color.TRANSPARENT),
                    tintMode);
            invalidate();
        }
        else
        {
            // A null tint clears the filter here, whereas applyTint alone would leave an earlier
            // filter in place.
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();
        // A list that is not stateful gives one color for every state, so there is no need to
        // apply it again.
        if ((tint != null) && tint.isStateful())
        {
            applyTint();
        }
    }
}
