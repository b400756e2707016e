/*
 * An ImageView that sizes itself during measurement so its drawable keeps its own aspect ratio.
 * Layout attributes, read once in the constructor, choose whether the height, the width or both
 * are derived. They can also name an ancestor view whose size, scaled by width and height ratios,
 * further limits the available space. onMeasure takes the measure specs minus padding as the
 * bounds and may shrink them by the ancestor limit. It then passes EXACTLY specs built from the
 * drawable's proportions to ImageView's own measurement.
 */
package com.cyrevik.kholafa2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Resource id of the ancestor that caps the size; View.NO_ID turns the ancestor lookup off.
	 */
	private final int parentViewId;
	private final boolean adjustHeight;
	private final boolean adjustWidth;
	/**
	 * Fractions of the ancestor's width and height this view may take; both default to 1.0, and
	 * the lookup runs only when at least one differs from 1.0.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		// Delegates with defStyle 0, so values come from the layout attributes and theme only.
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
	    // The adjustment flags: 1 adjusts the height, 2 adjusts the width
	    adjustHeight = ((typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
	    // The same adjust value is read twice: 3 sets both flags, and the default 0 sets neither,
	    // which leaves plain ImageView measurement.
	    adjustWidth = ((typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);
	    parentViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_ancestor, View.NO_ID);
	    widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
	    heightRatio =  typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
	    // All values are already copied into final fields, so the array can go back to the pool
	    // here.
	    typedArray.recycle();
	}
	
	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
	    
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSpecSize =  MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecSize =  MeasureSpec.getSize(heightMeasureSpec);
		
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();

		// These bounds ignore the measure mode, so an AT_MOST or UNSPECIFIED spec is treated like
		// a fixed size.
		double maxNewWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double maxNewHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		if ( parentViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Need to take widthRatio and heightRatio into account
			// Go up the parent hierarchy until we get to one with ID == parentViewId
			View p = (View)this.getParent();
			while ( p != null ) {
				if ( p.getId() == parentViewId ) {
					ViewGroup.LayoutParams params = p.getLayoutParams();
					if ( params != null ) {
						// A positive layout size wins over the measured size; MATCH_PARENT and
						// WRAP_CONTENT are negative, so the last measured size is used instead.
						// Example: ancestor width 1000, widthRatio 0.5 and padding 20 give
						// newWidth 480.
						double newWidth = params.width > 0 ? params.width * widthRatio - horizontalPadding : p.getMeasuredWidth() * widthRatio - horizontalPadding;
						double newHeight = params.height > 0 ? params.height * heightRatio - verticalPadding : p.getMeasuredHeight() * heightRatio - verticalPadding;
						// The ancestor limit can only shrink a bound, and a non-positive limit is
						// ignored.
						if ( newHeight > 0 && maxNewHeight > newHeight ) {
							maxNewHeight = newHeight;
						}
						if ( newWidth > 0 && maxNewWidth > newWidth ) {
							maxNewWidth = newWidth;
						}
					}
					// Only the nearest ancestor with the matching id is used.
					break;
				}
				// The walk ends when a parent is not a View, as at the root of the hierarchy.
				p = p.getParent() instanceof View ? (View)p.getParent() : null;
			}
		}
		
		Drawable d = this.getDrawable();		
		if ( d == null ) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else if ( adjustHeight && adjustWidth ) {
			// We need to make the image as big as possible, while keeping its aspect ratio, and constraining it to the bounds of the view
			double dWidth = d.getIntrinsicWidth();
			double dHeight = d.getIntrinsicHeight();
			if ( dWidth <= 0 || dHeight <= 0 ) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else {
				// The smaller scale fits the drawable inside both bounds. Example: bounds 480x800
				// and a 200x100 drawable give 2.4 and 8, so the content becomes 480x240. Math.abs
				// turns a negative bound, from padding larger than the spec, into a positive
				// scale.
				double widthRatio = Math.abs(maxNewWidth/dWidth);
				double heightRatio = Math.abs(maxNewHeight/dHeight);
				double ratio = Math.min(widthRatio, heightRatio);
	    		// Adding 0.5 before the int cast rounds to the nearest pixel; padding is added
	    		// back because measure specs include it.
	    		int newWidth = (int)((ratio * dWidth) + 0.5) + horizontalPadding;
	    		int newHeight = (int)((ratio * dHeight) + 0.5) + verticalPadding;
	    		super.onMeasure( MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
			}
		} else {
			if ( adjustHeight ) {
				// Adjust the height to make the aspect ratio correct for the width (may have smaller or larger dimensions)
				double dWidth = d.getIntrinsicWidth();
				if ( dWidth <= 0 ) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					double dHeight = d.getIntrinsicHeight();
		    		// Height follows the bound width: 480 wide with a 200x100 drawable gives 240
		    		// plus padding. The width spec passes through unchanged.
		    		int newHeight = (int)(((maxNewWidth * dHeight / dWidth) + 0.5)) + verticalPadding;
		    		super.onMeasure( widthMeasureSpec, MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
				}
			} else if ( adjustWidth ) {
				// Adjust the width to make the aspect ratio correct for the height (may have smaller or larger dimensions)
				double dHeight = d.getIntrinsicHeight();
				if ( dHeight <= 0 ) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					double dWidth = d.getIntrinsicWidth();
		    		// Width follows the bound height: 800 high with a 200x100 drawable gives 1600
		    		// plus padding, set EXACTLY even if wider than the parent's spec.
		    		int newWidth = (int)((dWidth * maxNewHeight / dHeight) + 0.5) + horizontalPadding;
		    		super.onMeasure( MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
			} else {
				// No adjustment
	    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
	}

}
