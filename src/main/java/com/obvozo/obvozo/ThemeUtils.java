package com.obvozo.obvozo;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from a context's theme.
 */
final class ThemeUtils {
	/**
	 * The colour of a theme attribute (a colour state list gives its default colour), 0 when unset.
	 */
	static int resolveColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] {attr});
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	/**
	 * The resource a theme attribute refers to, such as a style; 0 when unset.
	 */
	static int resolveResourceId(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] {attr});
		int id = a.getResourceId(0, 0);
		a.recycle();
		return id;
	}

	static Context getThemeContext(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	/**
	 * android:textColorPrimary of a themed context.
	 */
	static int getTextColor(Context themed) {
		return resolveColor(themed, android.R.attr.textColorPrimary);
	}

	/**
	 * android:textColorSecondary of a themed context, or fallback when the theme has none.
	 */
	static int getSecondaryColor(Context themed, int fallback) {
		TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
		int color = a.getColor(0, fallback);
		a.recycle();
		return color;
	}
}
