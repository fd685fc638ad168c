package com.obvozo.obvozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The steps the tests take as a user and the device would: the hosts, the main looper, the app's
 * local broadcasts, and on a screen its views, menus, dialogs and permission steps.
 */
final class ScreenDriver {
	private ScreenDriver() {
	}

	/** Starts the stand-in remote host and the media host; external storage is mounted (Robolectric's default: removed). */
	static void startHosts() throws IOException {
		RemoteHost.start();
		MediaHost.registerPlayer();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Idles the main looper until the condition holds, for up to 10 s of work on other threads. */
	static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Hands the receiver each local broadcast of these actions (prefix and name) from now on. */
	static void listen(Consumer<Intent> receiver, String prefix, String... names) {
		IntentFilter filter = new IntentFilter();
		for (String name : names) {
			filter.addAction(prefix + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				receiver.accept(intent);
			}
		}, filter);
	}

	static AudioService service() {
		return AndroidHost.get().service(AudioService.class);
	}

	static AudioCacheService cache() {
		return AndroidHost.get().service(AudioCacheService.class);
	}

	/** The title of the track the service plays, or null. */
	static String playing() {
		AudioItem item = service().getCurrentItem();
		return service().isPlaying() && item != null ? item.title : null;
	}

	/**
	 * Launches a screen with the AutoPlayTrack extra 0, moves on from the autoplayed Track 1 to
	 * Track 2 with Next, recreates the screen as a rotation does, and returns what plays then.
	 */
	static String playingAfterAutoPlayAndRecreation(Class<? extends Activity> screen) {
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen,
				new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("AutoPlayTrack", 0)).setup();
		until(() -> "Track 1".equals(playing()));
		click(controller.get(), R.id.next);
		until(() -> "Track 2".equals(playing()));
		controller.recreate();
		idleFor(500);
		return playing();
	}

	/** A row of the screen's list as laid out, or null. */
	static View row(Activity screen, int position) {
		return ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Clicks a view and runs the main looper; whether the view took the click. */
	static boolean click(Activity screen, int id) {
		boolean taken = screen.findViewById(id).performClick();
		idle();
		return taken;
	}

	/** The toolbar's options menu, prepared as it opens. */
	static Menu menu(Activity screen) {
		screen.invalidateOptionsMenu();
		idle();
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	/** The drawable resource an ImageView shows. */
	static int icon(View image) {
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	/** Whether an indicator has the tint of the main controls (on) rather than the dimmer one (off). */
	static boolean lit(Activity screen, int id) {
		ImageView play = (ImageView) screen.findViewById(R.id.play);
		return play.getColorFilter().equals(((ImageView) screen.findViewById(id)).getColorFilter());
	}

	/** The text the screen last sent to share, as plain text. */
	static String shared(Activity screen) {
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** Long-presses a row and picks the first item of its context menu that matches; the looper is not run. */
	static void pick(View row, Predicate<MenuItem> item) {
		assertTrue(row.performLongClick());
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (item.test((MenuItem) items.getAdapter().getItem(i))) {
				shadowOf(items).performItemClick(i);
				return;
			}
		}
		fail("no such context menu item");
	}

	/** Waits until the track-info dialog shows with a title that matches, and returns it. */
	static Dialog infoDialog(Predicate<String> title) {
		until(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing()
				&& title.test(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString()));
		return ShadowDialog.getLatestDialog();
	}

	/** A text of a dialog, or null when it is hidden. */
	static String shown(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/** Presses the positive button of the latest dialog and runs the main looper. */
	static void pressPositive() {
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
				.performClick();
		idle();
	}

	/** Sets the system's "modify system settings" switch of this app (an AppOpsManager mode). */
	static void allowWriteSettings(int mode) {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
				context.getPackageName(), mode);
	}

	/** The user allows changing system settings on the system screen the app opened, and comes back. */
	static void allowOnSettingsScreen(Activity screen, Intent settings) {
		allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
	}

	/** The user grants the permissions the screen asked for, and the screen gets the result. */
	static void grant(Activity screen, ShadowActivity.PermissionsRequest request) {
		shadowOf(screen.getApplication()).grantPermissions(request.requestedPermissions);
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0});
	}
}
