/*
 * Measures AspectRatioImageView at an exact width of 300 with an open height, and checks that
 * TintableImageView's colour filter follows its tint list. Each view is built from an attribute
 * set, as inflation from a layout would build it.
 */
package com.obvozo.obvozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.LinearLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void aspectRatioImageViewMatchingWidthTakesItsHeightFromTheDrawable() {
		AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectMatch, "width").build());
		// Worked: the drawable is 200x100, so at a width of 300 the height is 300 × 100 / 200 =
		// 150.
		assertEquals("300x150", measuredAt300(view));
		// Matching both, the height that a vertical scroll container leaves open is no limit.
		assertEquals("300x150", measuredAt300(new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectMatch, "width|height").build())));

		// In a window, a target id that no ancestor has (a sibling's) leaves the limits as they are.
		LinearLayout layout = new LinearLayout(activity);
		View sibling = new View(activity);
		sibling.setId(R.id.audio_download_notification);
		layout.addView(sibling);
		// The target id belongs to the sibling, not to an ancestor, so this view must measure like
		// the untargeted one.
		AspectRatioImageView targeted = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectMatch, "width").addAttribute(R.attr.widthRatio, "0.5")
				.addAttribute(R.attr.targetView, "@id/audio_download_notification").build());
		layout.addView(targeted);
		// The layout is put in the activity's window, so the target lookup runs in a real view
		// hierarchy.
		activity.setContentView(layout);
		assertEquals("300x150", measuredAt300(targeted));
	}

	private String measuredAt300(AspectRatioImageView view) {
		view.setImageDrawable(new BitmapDrawable(activity.getResources(),
				Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		// Width exactly 300 and height unspecified, as inside a vertical scroll container.
		view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	@Test
	public void tintableImageViewTintFollowsItsColourStateList() {
		TintableImageView view = new TintableImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.tintColor, "@android:color/primary_text_dark").build());
		ColorStateList list = activity.getColorStateList(android.R.color.primary_text_dark);
		int enabled = list.getColorForState(new int[] {android.R.attr.state_enabled}, 0);
		int disabled = list.getColorForState(new int[0], 0);
		// The two colours must differ, or the checks below could not tell which state the filter
		// follows.
		assertNotEquals(enabled, disabled);

		view.setEnabled(true);
		// setEnabled(true) on a view that is already enabled changes no state and refreshes
		// nothing, so this refresh applies the enabled tint.
		view.refreshDrawableState();
		assertEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());

		// Disabling does change the state, which refreshes the drawable state and the filter with
		// it.
		view.setEnabled(false);
		assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
	}
}
