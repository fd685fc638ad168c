/*
 * Binds the tracks of a Playlist to rows inflated from a layout the caller chooses, and passes
 * taps and long presses to two listeners given at construction. The adapter keeps the playlist by
 * reference and reads its items, current index and playerState again each time a row is bound or a
 * menu is built. setPlaylist swaps that source and redraws every row, and a null playlist gives
 * zero rows. The state icon and the playback menu items both depend on whether the row is the
 * current index and whether the player is Playing or Paused.
 */
package com.obvozo.obvozo;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a playlist. A tap selects the track; a long press opens its context menu, where the
 * screen's items come first and then the cache and playback items of this adapter. Every item
 * id is the row's position, and the group says the action.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

	public interface ItemClickListener {
		void onTrackSelected(int position);
	}

	public interface ContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	public class ViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final ImageView state;

		ViewHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			state = (ImageView) row.findViewById(R.id.row_state);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// The position is read at tap time rather than stored at bind, so it follows rows that
			// have moved since.
			clickListener.onTrackSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			// The screen's listener runs first, so its items come before this adapter's, and it is
			// called even when getItem below finds no item.
			menuListener.onCreateTrackContextMenu(menu, position);

			AudioItem item = getItem(position);
			if (item == null) {
				return;
			}
			// Rows that are not current always get false for both playing and paused, so they
			// offer Play and Rewind, plus the download items for a remote file.
			boolean current = playlist.isCurrentIndex(position);
			boolean playing = current && playlist.playerState == AudioService.State.Playing;
			boolean paused = current && playlist.playerState == AudioService.State.Paused;

			if (item.isDownloadable()) {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			}
			// Worked cases for the current row: Paused gives Resume, Stop and Rewind; Playing
			// gives Pause, Stop and Rewind; Preparing or Stopped gives Play and Rewind.
			if (!playing && !paused) {
				menu.add(14, position, 0, R.string.audio_context_menu_play);
			}
			if (paused) {
				menu.add(15, position, 0, R.string.audio_context_menu_resume);
			}
			if (playing) {
				menu.add(16, position, 0, R.string.audio_context_menu_pause);
			}
			if (playing || paused) {
				menu.add(17, position, 0, R.string.audio_context_menu_stop);
			}
			menu.add(18, position, 0, R.string.audio_context_menu_rewind);
			if (item.isDownloadable()) {
				menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			}
		}
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayoutRes;
	private Playlist playlist;

	public AudioListAdapter(Context context, ItemClickListener click, ContextMenuListener menu, Playlist playlist,
			int rowLayoutRes) {
		inflater = LayoutInflater.from(context);
		clickListener = click;
		menuListener = menu;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// A new list may differ in both length and content, so every row is rebound.
		notifyDataSetChanged();
	}

	/**
	 * The item at position, or null when there is none.
	 */
	public AudioItem getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
	}

	/**
	 * The current row shows play while playing and pause while paused; the others show no state.
	 */
	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// Rows are bound only below getItemCount, which is zero without a playlist, so playlist is
		// not null here.
		AudioItem item = playlist.getItem(position);
		// A track with a null or empty title shows its uri instead.
		holder.title.setText(TextUtils.isEmpty(item.title) ? item.uri : item.title);
		holder.description.setText(item.description);
		holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);

		// Rows that are not current get null here, so they hide the icon, and so does the current
		// row while Preparing or Stopped.
		AudioService.State state = playlist.isCurrentIndex(position) ? playlist.playerState : null;
		if (state == AudioService.State.Playing) {
			holder.state.setImageResource(R.drawable.ic_play_arrow_black_24dp);
			holder.state.setVisibility(View.VISIBLE);
		} else if (state == AudioService.State.Paused) {
			holder.state.setImageResource(R.drawable.ic_pause_black_24dp);
			holder.state.setVisibility(View.VISIBLE);
		} else {
			holder.state.setVisibility(View.GONE);
		}
	}
}
