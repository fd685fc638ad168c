package com.obvozo.obvozo;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which can't be had here. It loads no ad: the ad slot is hidden.
 */
final class AdHelper {
	static void loadContentAd(Activity activity, LinearLayout slot) {
		if (slot != null) {
			slot.setVisibility(View.GONE);
		}
	}

	static void onActivityRestart() {
	}
}
