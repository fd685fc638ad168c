package com.obvozo.obvozo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Scale dimensions, preserving aspect ratio.
 *
 * <p>Width, height or both may be derived from the drawable's intrinsic size. The limits may be
 * narrowed by an ancestor view, scaled by a width and height ratio.</p>
 */
public class AspectRatioImageView extends ImageView {

	private final boolean matchWidth;
	private final boolean matchHeight;
	private final int targetViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// Attribute 0 is a bit field: 0x1 turns on width matching and 0x2 turns on height
		// matching. With both bits set, the image is scaled to fit within both limits.
		this.matchWidth = (attributes.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 0x1) == 1;
		this.matchHeight = (attributes.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 0x2) == 0x2;
		// -1 means no target view, and the ancestor search below is skipped.
		this.targetViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_targetView, -1);
		// Both ratios default to 1. The ancestor search runs only when at least one ratio differs
		// from 1.
		this.widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		this.heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		attributes.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);

		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		int height = View.MeasureSpec.getSize(heightMeasureSpec);
		
		// subtract padding
		final int widthExtras = getPaddingLeft() + getPaddingRight();
		final int heightExtras = getPaddingTop() + getPaddingBottom();

		// The limits are the content area, which is the spec size minus padding.
		double maxWidth = width - widthExtras;
		double maxHeight = height - heightExtras;
		
		// adjust maxWidth and maxHeight to conform to properties of target view by targetViewId
		if(this.targetViewId != -1 && (this.widthRatio != 1 || this.heightRatio != 1)) {
			View targetView = (View) getParent();
			ViewGroup.LayoutParams layoutParams = null;
			
			// Walks up from the parent and stops at the first ancestor with the target id. If no
			// ancestor matches, the limits stay as they are.
			while(targetView != null){
				if(targetView.getId() == this.targetViewId) {
					layoutParams = targetView.getLayoutParams();
					
					if(layoutParams != null){
						double targetViewMaxWidth;
						
						// A fixed layout size (greater than 0) wins. MATCH_PARENT and WRAP_CONTENT
						// are negative, so they fall back to the measured size from the target's
						// last pass. Example: width 400, widthRatio 0.5, padding 20 gives a limit
						// of 180.
						if(layoutParams.width > 0) { 
							targetViewMaxWidth = layoutParams.width * this.widthRatio - widthExtras;
						} else {
							targetViewMaxWidth = targetView.getMeasuredWidth() * this.widthRatio - widthExtras;
						}
						
						double targetViewMaxHeight;
						
						if(layoutParams.height > 0) {
							targetViewMaxHeight = layoutParams.height * this.heightRatio - heightExtras;
						} else {
							targetViewMaxHeight = targetView.getMeasuredHeight() * this.heightRatio - heightExtras;
						}
						
						// The target can only narrow a limit, never widen it. A non-positive
						// target limit is ignored.
						if(targetViewMaxWidth > 0 && maxWidth > targetViewMaxWidth) {
							maxWidth = targetViewMaxWidth;
						}
						
						if(targetViewMaxHeight > 0 && maxHeight > targetViewMaxHeight) {
							maxHeight = targetViewMaxHeight;
						}
					}
					
					break;
				}
				
				targetView = targetView.getParent() instanceof View ? (View) targetView.getParent() : null;
			}
		}
		
		Drawable drawable = getDrawable();
		
		if(drawable != null) {			
			double factor = 1.0;
			
			if(this.matchWidth && this.matchHeight) {
				// scale so that neither width nor height exceeds its limit
				final double intrinsicWidth = drawable.getIntrinsicWidth();
				final double intrinsicHeight = drawable.getIntrinsicHeight();

				// Drawables with no intrinsic size report -1, so they fall back to default
				// measuring.
				if(intrinsicWidth > 0 && intrinsicHeight > 0) {
					// Example: limits 300x200 and intrinsic 600x300 give factors 0.5 and 0.667.
					// The smaller one, 0.5, yields 300x150 plus padding. An UNSPECIFIED spec (a
					// scroll container's) sets no limit, so the other one alone counts. Both
					// specs become EXACTLY, so the parent's modes are overridden.
					factor = heightMode == View.MeasureSpec.UNSPECIFIED ? Math.abs(maxWidth / intrinsicWidth)
							: widthMode == View.MeasureSpec.UNSPECIFIED ? Math.abs(maxHeight / intrinsicHeight)
							: Math.min(Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight));
									
					// scale both dimensions by factor, round, add padding
					final int displayWidth = (int)(intrinsicWidth * factor + 0.5) + widthExtras;
					final int displayHeight = (int)(intrinsicHeight * factor + 0.5) + heightExtras;
					
					super.onMeasure(
							View.MeasureSpec.makeMeasureSpec(displayWidth, View.MeasureSpec.EXACTLY),
							View.MeasureSpec.makeMeasureSpec(displayHeight, View.MeasureSpec.EXACTLY));
					
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if(this.matchWidth) {
				// set height based on width ratio
				final double intrinsicWidth = drawable.getIntrinsicWidth();
				
				if(intrinsicWidth > 0){
					// Width keeps the parent's spec, and height follows the width limit. Example:
					// maxWidth 300 with intrinsic 600x400 gives a height of 200 plus padding.
					final int displayHeight = (int)(0.5 + maxWidth * drawable.getIntrinsicHeight() / intrinsicWidth) + heightExtras;

					super.onMeasure(
							widthMeasureSpec,
							View.MeasureSpec.makeMeasureSpec(displayHeight, View.MeasureSpec.EXACTLY));
					
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				
			} else if(this.matchHeight){
				// set width based on height ratio
				final double intrinsicHeight = drawable.getIntrinsicHeight();
				
				if(intrinsicHeight > 0) {
					// Mirror of the width case. Example: maxHeight 200 with intrinsic 600x400
					// gives a width of 300 plus padding.
					final int displayWidth = (int)(0.5 + maxHeight * drawable.getIntrinsicWidth() / intrinsicHeight) + widthExtras;

					super.onMeasure(
							View.MeasureSpec.makeMeasureSpec(displayWidth, View.MeasureSpec.EXACTLY),
							heightMeasureSpec);
					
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
