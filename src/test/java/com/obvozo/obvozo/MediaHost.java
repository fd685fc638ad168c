package com.obvozo.obvozo;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the media framework's part for MediaMetadataRetriever, which under Robolectric is a shadow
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
 * A source declared nothing reads every tag as null. Robolectric forgets all declarations after each
 * test, so declare them in the test (or its setup), before the app reads them.
 */
public final class MediaHost {
	private MediaHost() {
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

	/** Names a descriptor source by a digest of its bytes from offset to the end of its file. */
	private static String contents(FileDescriptor fd, long offset) {
		try {
			FileChannel channel = new FileInputStream(fd).getChannel();
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			ByteBuffer buffer = ByteBuffer.allocate(65536);
			for (long at = offset; channel.read(buffer, at) > 0; at += buffer.position(), buffer.clear()) {
				buffer.flip();
				digest.update(buffer);
			}
			StringBuilder name = new StringBuilder("fd:");
			for (byte b : digest.digest()) {
				name.append(String.format("%02x", b));
			}
			return name.toString();
		} catch (IOException | NoSuchAlgorithmException e) {
			throw new IllegalArgumentException("unreadable data source", e);
		}
	}
}
