package com.obvozo.obvozo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen. onCreate sets the content through {@link #setContentView()}, the toolbar
 * as action bar (with Up when a parent is reachable) and posts {@link #onDelayedAdLoad()}; the
 * screens override the hooks.
 */
public class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether an activity has a parent that Up can lead to.
	 */
	public static class ParentChecker {
		public ParentChecker() {
		}

		/**
		 * True when style is "material" and the activity names a parent activity class other
		 * than its own.
		 */
		public boolean isReachable(AndromoActivity activity, String style) {
			return "material".equals(style) && activity.getParentClass() != null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView();

		if (isToolbarEnabled()) {
			setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
			getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
		}

		if (getHandleCustomWindowColor()) {
			getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
		}

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		}, 1000);
	}

	/**
	 * The music controls exist only once onCreate has inflated them, so the swatch comes now.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
	}

	/**
	 * Up starts the parent activity on top of the back stack and finishes this one.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			Intent intent = new Intent(this, getParentClass());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The first class of getParentClassNamesArray() that is an activity other than this one, or null.
	 */
	private Class<?> getParentClass() {
		for (String name : getParentClassNamesArray()) {
			if (!name.equals(getClass().getName())) {
				try {
					Class<?> cls = Class.forName(name);
					if (Activity.class.isAssignableFrom(cls)) {
						return cls;
					}
				} catch (ClassNotFoundException e) {
					// Not a class of this app: no parent.
				}
			}
		}
		return null;
	}

	/**
	 * Sets the content view; called by onCreate.
	 */
	protected void setContentView() {
	}

	protected boolean isToolbarEnabled() {
		return false;
	}

	/**
	 * Whether the status bar takes the theme's colorPrimaryDark.
	 */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected String getActivityTitleForAnalytics() {
		return getTitle().toString();
	}

	protected String getActivityTypeForAnalytics() {
		return "";
	}

	/**
	 * Called from onPostCreate with the toolbar colours; -1 means none.
	 */
	protected void onToolbarSwatchReady(int baseColor, int accentColor) {
	}

	/**
	 * Class names of the activities that may serve as the Up parent.
	 */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	/**
	 * Called one second after onCreate, when the ad slot may be filled.
	 */
	public void onDelayedAdLoad() {
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/**
	 * The base has no menu items of its own, whatever withBaseItems says.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withBaseItems) {
		return true;
	}
}
