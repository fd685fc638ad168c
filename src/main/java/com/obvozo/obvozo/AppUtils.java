package com.obvozo.obvozo;

import android.content.Context;

/**
 * The app's name, as share texts quote it.
 */
final class AppUtils {
	/**
	 * The string resource of the application label, or 0 when the label is plain text.
	 */
	static int getAppNameRes(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/**
	 * The string res, or the package label when res is 0.
	 */
	static String getAppName(Context context, int res) {
		if (res != 0) {
			return context.getString(res);
		}
		return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
	}
}
