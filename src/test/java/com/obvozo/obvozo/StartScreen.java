package com.obvozo.obvozo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start runner: starts the screen named by the system property "screen" (default Audio509955)
 * the way the host does, with the stand-in remote host running and the test host playing Android's
 * part for services and media, on a phone-sized display. It waits until the list shows, prints what
 * the screen shows and saves a picture of its window to target/&lt;screen&gt;.png.
 * <pre>mvn -B test -Dtest=StartScreen -Dscreen=Audio509955</pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartScreen {

	@Test
	public void start() throws Exception {
		String screen = System.getProperty("screen", "Audio509955");
		RemoteHost.start();
		MediaHost.registerPlayer();

		// The launcher's intent, as the host sends it when the screen's icon is tapped.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), "com.obvozo.obvozo." + screen);
		Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, launch).setup().get();

		// An expandable list arrives from its manager's worker, so the main looper is run until it shows.
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		for (int i = 0; i < 500 && list.getChildCount() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(screen + " shows no rows", list.getChildCount() > 0);

		System.out.println("Screen " + screen + ": " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			System.out.println("  row " + i + ": " + text(row, R.id.row_title) + " | " + text(row, R.id.row_description));
		}
		System.out.println("  player bar: " + text(activity.getWindow().getDecorView(), R.id.track_title) + " | "
				+ text(activity.getWindow().getDecorView(), R.id.time_current) + " / "
				+ text(activity.getWindow().getDecorView(), R.id.time_total));

		View decor = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(picture));
		File file = new File("target", screen + ".png");
		try (OutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  picture: " + file.getAbsolutePath());
	}

	/** The text of a TextView below parent, or "-" when it is absent or hidden. */
	private static String text(View parent, int id) {
		TextView view = (TextView) parent.findViewById(id);
		return view == null || view.getVisibility() != View.VISIBLE ? "-" : view.getText().toString();
	}
}
