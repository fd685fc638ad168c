package com.obvozo.obvozo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}. Screens keep it in their instance state, so every field
 * goes into the parcel.
 */
public class AudioItem implements Parcelable {

	/**
	 * Where a track comes from, as the track-type arrays name it: asset, remote, stream or feed.
	 */
	public enum TrackType {
		ASSET, REMOTE, STREAM, FEED;

		public boolean isLiveStream() {
			return this == STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem();

	/**
	 * An asset path relative to the playlist folder, or an http(s) URL.
	 */
	public String uri;
	public String title, description, artist, album, year;
	public TrackType type;

	AudioItem() {
	}

	private AudioItem(Parcel p) {
		uri = p.readString();
		title = p.readString();
		description = p.readString();
		artist = p.readString();
		album = p.readString();
		year = p.readString();
		String t = p.readString();
		type = t == null ? null : TrackType.valueOf(t);
	}

	/**
	 * One shared item with a null uri, so no item is the same as it.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/**
	 * A remote file or a live stream: the uri is a URL that can be shared.
	 */
	public boolean isRemote() {
		return type == TrackType.REMOTE || type == TrackType.STREAM;
	}

	/**
	 * Only remote files go into the cache; live streams do not.
	 */
	public boolean isDownloadable() {
		return type == TrackType.REMOTE;
	}

	public boolean isSame(AudioItem o) {
		return o != null && uri != null && uri.equals(o.uri);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.isSame(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The constructor from a Parcel reads the fields in this order.
	 */
	@Override
	public void writeToParcel(Parcel p, int flags) {
		p.writeString(uri);
		p.writeString(title);
		p.writeString(description);
		p.writeString(artist);
		p.writeString(album);
		p.writeString(year);
		p.writeString(type == null ? null : type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
