/*
 * Tests the shared screen behaviour of AndromoActivity through a small Screen subclass, plus
 * TimeFormatter and BlinkHelper. Screen inflates the music controls stub, builds a two-track
 * playlist and wires an AudioListAdapter with itself as the tap and long-press listener. It
 * records the tapped positions and the toolbar swatch so the tests can check them. The tests check
 * the views, the toolbar's Up action, row state and context menus, time formatting and blink
 * timing.
 */
package com.obvozo.obvozo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ScreenBaseTest {

	/** A screen as the four build theirs: content, controls stub, list and listeners. */
	public static class Screen extends AndromoActivity
			implements AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
		/**
		 * selected collects the positions passed to onTrackSelected; swatch stays -1 until
		 * onToolbarSwatchReady runs.
		 */
		final List<Integer> selected = new ArrayList<>();
		int swatch = -1;
		Playlist playlist;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout; onToolbarSwatchReady
			// later looks up R.id.music_controls and casts it to LinearLayout.
			stub.setInflatedId(ViewStub.NO_ID);
			stub.inflate();

			String[] files = {"track1.wav", "http://127.0.0.1:8089/remote1.wav"};
			// The second track has an empty title and description; the row test expects it to show
			// its uri as the title and hide the description.
			playlist = new Playlist.PlaylistBuilder("id", "title").addTracks(files, new String[] {"Track 1", ""},
					new String[] {"One", ""}, new String[] {"asset", "remote"}).build();
			RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
			recycler.setLayoutManager(new LinearLayoutManager(this));
			recycler.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio509955));
		}

		@Override
		protected void setContentView() {
			setContentView(R.layout.audio_main);
		}

		@Override
		protected boolean isToolbarEnabled() {
			return true;
		}

		@Override
		protected boolean isParentReachable() {
			return new ParentChecker().isReachable(this, "material");
		}

		@Override
		public String[] getParentClassNamesArray() {
			// The Up test expects Activity, the last name in this list, to be the parent that gets
			// started.
			return new String[] {Screen.class.getName(), "com.obvozo.obvozo.Missing", Activity.class.getName()};
		}

		@Override
		protected void onToolbarSwatchReady(int baseColor, int accentColor) {
			swatch = baseColor;
			((LinearLayout) findViewById(R.id.music_controls)).setBackgroundColor(baseColor);
		}

		@Override
		public void onTrackSelected(int position) {
			selected.add(position);
		}

		@Override
		public void onCreateTrackContextMenu(ContextMenu menu, int position) {
			// Group 4 with the row position as item id, the id that menuGroups checks on every
			// item.
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Test
	public void screenGetsContentControlsToolbarUpAndTheSwatch() {
		// setup runs the screen from create through resume, so onCreate and the toolbar callbacks
		// have run before the assertions.
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		for (int id : new int[] {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.stop, R.id.next,
				R.id.indicator_repeat}) {
			assertTrue(screen.findViewById(id) instanceof ImageButton);
		}
		assertTrue(screen.findViewById(R.id.seekbar) instanceof SeekBar);
		for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total}) {
			assertTrue(screen.findViewById(id) instanceof TextView);
		}
		assertTrue(screen.findViewById(R.id.contentAdLayout) instanceof LinearLayout);
		assertEquals(0xFF3F51B5, screen.swatch);
		ActionBar bar = screen.getSupportActionBar();
		assertEquals(ActionBar.DISPLAY_HOME_AS_UP, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

		// Home must be handled, start the parent with CLEAR_TOP and finish the screen.
		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(Activity.class.getName(), up.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		assertTrue(screen.isFinishing());
	}

	/** The groups of the long-press menu of one row, each item's id checked to be the row. */
	private static String menuGroups(View row, int position) {
		// createContextMenu fills the builder through the row's context-menu callbacks; every item
		// must carry the row position as its id.
		ContextMenuBuilder menu = new ContextMenuBuilder(row.getContext());
		row.createContextMenu(menu);
		StringBuilder groups = new StringBuilder();
		for (int i = 0; i < menu.size(); i++) {
			assertEquals(position, menu.getItem(i).getItemId());
			groups.append(' ').append(menu.getItem(i).getGroupId());
		}
		return groups.toString().trim();
	}

	@Test
	public void rowsShowTheStateTapSelectsAndLongPressBuildsTheMenu() {
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		screen.playlist.setCurrentIndex(0);
		screen.playlist.playerState = AudioService.State.Playing;
		// Rows are drawn only after the adapter is notified and the looper is run, so the new
		// index and state show before the rows are looked up.
		recycler.getAdapter().notifyDataSetChanged();
		shadowOf(Looper.getMainLooper()).idle();
		View current = recycler.findViewHolderForAdapterPosition(0).itemView;
		View remote = recycler.findViewHolderForAdapterPosition(1).itemView;

		assertEquals(View.VISIBLE, current.findViewById(R.id.row_state).getVisibility());
		assertEquals(View.GONE, remote.findViewById(R.id.row_state).getVisibility());
		assertEquals("http://127.0.0.1:8089/remote1.wav", ((TextView) remote.findViewById(R.id.row_title)).getText());
		assertEquals(View.GONE, remote.findViewById(R.id.row_description).getVisibility());
		remote.performClick();
		assertEquals(List.of(1), screen.selected);

		// Group 4 comes from Screen itself; the other groups come from the adapter and depend on
		// the row's track type and on the player state, as pausing the current row shows.
		assertEquals("4 11 12 13 14 18 19", menuGroups(remote, 1));
		assertEquals("4 16 17 18", menuGroups(current, 0));
		screen.playlist.playerState = AudioService.State.Paused;
		assertEquals("4 15 17 18", menuGroups(current, 0));
	}

	@Test
	public void timeFormatterGivesMinutesAndFromOneHourHours() {
		// A negative time shows as 0:00, 59999 ms is cut down to 0:59, and from 3600000 ms (one
		// hour) the format gains an hours field.
		assertEquals("0:00", TimeFormatter.format(0));
		assertEquals("0:00", TimeFormatter.format(-1));
		assertEquals("0:59", TimeFormatter.format(59999));
		assertEquals("1:00:00", TimeFormatter.format(3600000));
	}

	@Test
	public void blinkHelperTicksEvery500MsUntilStopped() {
		int[] ticks = {0};
		BlinkHelper blink = new BlinkHelper(() -> ticks[0]++);
		blink.start();
		// A second start must not add a second ticker: 1500 ms at one tick per 500 ms gives 3
		// ticks, not 6.
		blink.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(3, ticks[0]);
		// After stop, another 1500 ms adds no ticks.
		blink.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(3, ticks[0]);
	}
}
