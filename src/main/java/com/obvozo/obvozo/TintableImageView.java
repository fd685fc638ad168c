/*
 * An ImageView that reads a tint from XML, as either a colour state list resource or an inline
 * colour, and applies it as a SRC_IN colour filter. drawableStateChanged re-applies the tint so a
 * stateful list follows pressed, focused and other states. Without a tint attribute, no filter is
 * ever set.
 */
package com.obvozo.obvozo;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
	/**
	 * Stays null when no tint is defined, and applyTint then leaves the drawable unfiltered.
	 */
	private ColorStateList tintList;
	/**
	 * SRC_IN keeps the drawable's alpha shape and replaces its colours with the tint colour.
	 */
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
	
	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		loadTintAttributes(context, attrs, 0);
	}
	
	public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
		loadTintAttributes(context, attrs, defStyleAttr);
	}
	
	private void applyTint() {
		if (tintList != null) {
			// Picks the colour for the current drawable state. If nothing matches and the list has
			// no default, the fallback is 0 (fully transparent).
			int color = tintList.getColorForState(getDrawableState(), 0);
			setColorFilter(color, tintMode);
		}
	}
	
	private void loadTintAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
		if (context != null) {
			try {
				final TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
				
				// A resource id is resolved through AppCompatResources, which can handle colour
				// state list resources on older API levels. With no id (0), an inline colour value
				// is read as a single-colour list, or null if the attribute is absent.
				final int listRes = a.getResourceId(R.styleable.TintableImageView_tintColor, 0);
				if (listRes != 0)
					tintList = AppCompatResources.getColorStateList(context, listRes);
				else
					tintList = a.getColorStateList(R.styleable.TintableImageView_tintColor);
				
				a.recycle();
				
				applyTint();
			} catch (Resources.NotFoundException ex) { /* Intentionally Empty */ }
		}
	}
	
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		
		// Only a stateful list can change colour with the state, so a fixed tint is not
		// re-applied.
		if ((tintList != null) && (tintList.isStateful()))
			applyTint();
	}
}
