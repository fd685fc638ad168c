/*
 * A LinearLayout that, when inflated from XML, reads a fade duration attribute (default 300) and
 * loads a fade animation resource. A listener sets the panel to GONE when an animation it is
 * attached to ends. A nested saved-state type writes one int into the parcel after the
 * superclass's view state.
 */
package com.obvozo.obvozo;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	/**
	 * Holds one int, stored in the parcel right after the fields the superclass writes.
	 */
	static class SavedState extends BaseSavedState {
        int value;

        private SavedState(Parcel p) {
            super(p);
            // This read must come after super(p), because writeToParcel writes the int after the
            // superclass state; reading it in any other order would misalign the parcel.
            value = p.readInt();
        }

        /**
         * Android rebuilds a Parcelable through its public static CREATOR field, so this field is
         * what restores SavedState from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
            new Parcelable.Creator<SavedState>() {
                public SavedState createFromParcel(Parcel in) {
                    return new SavedState(in);
                }

                public SavedState[] newArray(int size) {
                    return new SavedState[size];
                }
            };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(value);
        }
    }
	
	private int duration = 300;
	private boolean hidden = false;
	
	private Animation fadeAnimation = null;
	
	Animation.AnimationListener fadeListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation anim) {
		}
		
		@Override
		public void onAnimationRepeat(Animation anim) {
		}
		
		@Override
		public void onAnimationEnd(Animation anim) {
			// GONE rather than INVISIBLE, so once the fade ends the panel also stops taking space
			// in the layout.
			setVisibility(View.GONE);
		}
	};
	
	public SlidingPanel(Context context, AttributeSet attrs){
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		// Falls back to 300 when the attribute is absent, the same value the field starts with.
		duration = a.getInt(R.styleable.SlidingPanel_fadeDuration, 300);
		a.recycle();
		
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}
}
