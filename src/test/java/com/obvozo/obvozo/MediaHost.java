package com.obvozo.obvozo;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the media framework's part for MediaPlayer ({@link #registerPlayer}) and MediaMetadataRetriever,
 * which under Robolectric is a shadow
 * that knows only what it is told: a test declares the tags a file holds, and the app's retriever
 * then reads them from that data source, as a device would read them from the file.
 * <ul>
 * <li>{@link #asset} declares an asset of the app (a path under src/main/assets, for example
 * "Audio509955/playlist_950750_739462_509955/track1.wav"). The app opens its own descriptor with
 * openFd later, so a descriptor source is named by the bytes it reads from its start offset on, not
 * by the descriptor: every descriptor opened on that asset finds the tags. A closed or unreadable
 * descriptor makes setDataSource throw IllegalArgumentException, as on a device.</li>
 * <li>{@link #url} declares a remote file, given the URL that setDataSource receives.</li>
 * </ul>
 * A source declared nothing reads every tag as null. MediaPlayer needs no declarations: it reads a
 * WAV's duration from the source's header, as a device would. Robolectric forgets all declarations after each
 * test, so declare them in the test (or its setup), before the app reads them.
 */
public final class MediaHost {
	private MediaHost() {
	}

	/**
	 * Tells Robolectric's MediaPlayer what each data source holds: a WAV's duration from its header
	 * (an asset opened by openFd, a file, or an http URL), and no duration and no end for a live stream
	 * (an http reply of unknown length). Robolectric forgets it after each test: call it in @Before.
	 */
	public static void registerPlayer() {
		DataSource.setFileDescriptorTransform(MediaHost::contents);
		ShadowMediaPlayer.setMediaInfoProvider(MediaHost::mediaInfo);
	}

	private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
		try {
			Field field = DataSource.class.getDeclaredField("dataSource");
			field.setAccessible(true);
			String name = (String) field.get(source);
			if (name.startsWith("fd:")) {
				return new ShadowMediaPlayer.MediaInfo(Integer.parseInt(name.split(":")[1]), 0);
			}
			if (!name.startsWith("http")) {
				try (InputStream in = new FileInputStream(name)) {
					return new ShadowMediaPlayer.MediaInfo(duration(in.readNBytes(44)), 0);
				}
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(name).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			try (InputStream in = connection.getInputStream()) {
				if (connection.getContentLengthLong() >= 0) {
					return new ShadowMediaPlayer.MediaInfo(duration(in.readNBytes(44)), 0);
				}
			} finally {
				connection.disconnect();
			}
			ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0);
			live.duration = -1;
			return live;
		} catch (IOException | ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Milliseconds of a canonical WAV header's data chunk (data bytes / bytes per second), else -1. */
	private static int duration(byte[] header) {
		ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
		return header.length == 44 && b.getInt(0) == 0x46464952 ? (int) (b.getInt(40) * 1000L / b.getInt(28)) : -1;
	}

	/** The asset at path holds these tags (null: the tag is absent). */
	public static void asset(String path, String artist, String album, String year) throws IOException {
		DataSource.setFileDescriptorTransform(MediaHost::contents);
		try (AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(path)) {
			tags(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()), artist, album, year);
		}
	}

	/** The file at url holds these tags (null: the tag is absent). */
	public static void url(String url, String artist, String album, String year) {
		tags(DataSource.toDataSource(url), artist, album, year);
	}

	private static void tags(DataSource source, String artist, String album, String year) {
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
	}

	/**
	 * Names a descriptor source by its WAV duration and a digest of its bytes from offset to the end of
	 * its file. The stream is left open: closing it would close fd.
	 */
	private static String contents(FileDescriptor fd, long offset) {
		try {
			FileChannel channel = new FileInputStream(fd).getChannel();
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			ByteBuffer buffer = ByteBuffer.allocate(65536);
			for (long at = offset; channel.read(buffer, at) > 0; at += buffer.position(), buffer.clear()) {
				buffer.flip();
				digest.update(buffer);
			}
			ByteBuffer header = ByteBuffer.allocate(44);
			channel.read(header, offset);
			StringBuilder name = new StringBuilder("fd:" + duration(header.array()) + ":");
			for (byte b : digest.digest()) {
				name.append(String.format("%02x", b));
			}
			return name.toString();
		} catch (IOException | NoSuchAlgorithmException e) {
			throw new IllegalArgumentException("unreadable data source", e);
		}
	}
}
