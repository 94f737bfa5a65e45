/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio while filling the available
 * space in one or both directions. The constructor reads a bit mask from the fit attribute (bit 0
 * fits width, bit 1 fits height), an optional ancestor view id and two ratios. During measurement,
 * when that ancestor is found and a ratio differs from 1, the space is first capped at the
 * ancestor's size times the ratio. The drawable's intrinsic size is then scaled into that space
 * and handed to ImageView as EXACTLY specs, with padding added back.
 */
package com.evnotro.gurisongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean fitWidth;
	private final boolean fitHeight;
	private final int targetViewId;
    private final double widthRatio;
    private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);

    	TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    	int fit = attributes.getInt(R.styleable.AspectRatioImageView_fit, 0); // default: 0
        // Bit 0 selects width fitting and bit 1 height fitting, so fit 3 sets both and fit 2 sets
        // only fitHeight; the default 0 sets neither and onMeasure then defers to ImageView.
        fitWidth = ((fit & 1) == 1);
        fitHeight = ((fit & 1<<1) == (1<<1));
        // -1 means no target id, and onMeasure then skips the ancestor search entirely.
        targetViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_targetViewId, -1);
        widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        attributes.recycle();
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		/*
		 * Read the measure spec modes.
		 */
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		/*
		 * Determine what the maximum size is. 
		 */
		int maxW = MeasureSpec.getSize(widthMeasureSpec);
		int maxH = MeasureSpec.getSize(heightMeasureSpec);

		/*
		 * Account for padding, etc. 
		 */
		int paddingH = this.getPaddingLeft() + this.getPaddingRight();
		int paddingV = this.getPaddingTop() + this.getPaddingBottom();

		/*
		 * Default the width/height to the max width/height available.
		 * 
		 * If the target is set, use the width of the height of that target,
		 * scaled by the ratios, as the new width/height.
		 */
		double w = (double)MeasureSpec.getSize(widthMeasureSpec) - paddingH;
		double h = (double)MeasureSpec.getSize(heightMeasureSpec) - paddingV;
		
		ViewGroup.LayoutParams p = null;
		ViewParent targetView = null;
		// The target is only looked up when at least one ratio differs from 1.0, so with both
		// ratios left at their default the target id has no effect.
		if (targetViewId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
			targetView = this.getParent();
			// Walks up the parent chain, stopping at the first ancestor with the matching id or at
			// the first parent that is not a View, such as the view root.
			while (targetView instanceof View) {
				if (((View)targetView).getId() == targetViewId) {
					p = ((View)targetView).getLayoutParams();

					if (p!=null) {
						// An explicit positive layout size is preferred; MATCH_PARENT and
						// WRAP_CONTENT are negative, so they fall back to the measured size.
						// Example: target width 400, widthRatio 0.5, horizontal padding 20 gives
						// 400*0.5-20 = 180.
						double width = p.width > 0 ? p.width*this.widthRatio - paddingH : ((View)targetView).getMeasuredWidth() * this.widthRatio - paddingH;
						double height = p.height > 0 ? p.height*this.heightRatio - paddingV : ((View)targetView).getMeasuredHeight() * this.heightRatio - paddingV;
						// The target can only shrink the available space, never enlarge it, and a
						// non-positive result is ignored.
						if (width > 0 && w > width) {
							w = width;
						}
						if (height > 0 && h > height) {
							h = height;
						}
					}

					break;
				}
				targetView = targetView.getParent();
			}
		}

    	/*
    	 * Scale to the available space depending on the fit flags.
    	 */
		Drawable d = this.getDrawable();
    	if (d!=null) {
    		
    		if (fitWidth && fitHeight) {
    			double origW_ = d.getIntrinsicWidth();
    			double origH_ = d.getIntrinsicHeight();
    			
    			// A drawable reporting no intrinsic size (a non-positive value) cannot give a
    			// ratio, so measurement falls back to ImageView.
    			if (origW_ > 0 && origH_ > 0) {
    				/*
    				 * Determine how much to scale the image to fit within the new space.
    				 */
    				double sX = Math.abs(w/origW_);
	    			double sY = Math.abs(h/origH_);
	    			// Taking the smaller scale keeps both sides inside the space. Example: space
	    			// 300x200 and a 100x100 drawable give sX 3 and sY 2, so scale 2 and a 200x200
	    			// image before padding.
	    			double scale = Math.min(sX, sY);
	    			int newW = (int)(scale * origW_ + 0.5);
		            int newH = (int)(scale * origH_ + 0.5);
		            super.onMeasure(MeasureSpec.makeMeasureSpec(newW+paddingH, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(newH+paddingV, MeasureSpec.EXACTLY));
		
    			} else {
    				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    			}
	    		
	    	} else if (fitWidth) {
    			
    			double origW_ = d.getIntrinsicWidth();
    			
    			if (origW_ > 0) {
	    			// Height follows from the available width. Example: w 300 and a 150x100
	    			// drawable give newH = (int)(0.5 + 300*100/150) = 200; the incoming width spec
	    			// is passed on unchanged.
	    			int newH = (int)(0.5 + w * d.getIntrinsicHeight() / origW_);
	    			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newH+paddingV, MeasureSpec.EXACTLY));
    			} else {
    				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    			}
	    		
	    	} else if (fitHeight) {
	    		
	    		double origH_ = d.getIntrinsicHeight();
    			
    			if (origH_ > 0) {
    				// Width follows from the available height in the same way, and the incoming
    				// height spec is passed on unchanged.
    				int newW = (int)(0.5 + h * d.getIntrinsicWidth() / origH_);
	    			super.onMeasure(MeasureSpec.makeMeasureSpec(newW+paddingH, MeasureSpec.EXACTLY), heightMeasureSpec);
	    			
    			} else {
    				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    			}
	    		
	    	} else {
	    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    	}
    	} else {
    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	}

	}

}
