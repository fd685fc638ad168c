package com.obvozo.obvozo;

import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import androidx.test.platform.app.InstrumentationRegistry;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays Android's part for services, which Robolectric only records. Registered for every test in
 * robolectric.properties. A started service is created on first use and gets onStartCommand on the
 * main looper, as on a device (so do the intents of sent PendingIntents); a bound one is created if
 * BIND_AUTO_CREATE asks for it, and the connection gets its onBind result. Services live until the
 * test ends. {@link #registerMedia()} plays the media framework's part for MediaPlayer.
 */
@Implements(Instrumentation.class)
public class AndroidHost extends ShadowInstrumentation {
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private int startId;

	/** The host of the running test. */
	public static AndroidHost get() {
		return Shadow.extract(InstrumentationRegistry.getInstrumentation());
	}

	/** The running instance of a service, or null. */
	public <T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> controller = services.get(cls.getName());
		return controller == null ? null : cls.cast(controller.get());
	}

	@Override
	protected ComponentName startService(Intent intent) {
		ComponentName name = super.startService(intent);
		Intent copy = new Intent(intent);
		new Handler(Looper.getMainLooper()).post(() -> controller(copy, true).withIntent(copy).startCommand(0, ++startId));
		return name;
	}

	@Override
	protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
		ServiceController<? extends Service> controller = controller(intent, (flags & Context.BIND_AUTO_CREATE) != 0);
		if (controller == null) {
			return false;
		}
		IBinder binder = controller.get().onBind(intent);
		Shadow.<org.robolectric.shadows.ShadowApplication>extract(RuntimeEnvironment.getApplication())
				.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
		return super.bindService(intent, connection, flags);
	}

	@SuppressWarnings("unchecked")
	private ServiceController<? extends Service> controller(Intent intent, boolean create) {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = services.get(name);
		if (controller == null && create) {
			try {
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
				controller = Robolectric.buildService(cls, intent).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException(e);
			}
			services.put(name, controller);
		}
		return controller;
	}

	/**
	 * Tells Robolectric's MediaPlayer what each data source holds, as a device's media framework reads
	 * it: a WAV file's duration from its header (an asset opened by openFd, a file, or an http URL),
	 * and no duration and no end for a live stream (an http reply of unknown length). Robolectric
	 * forgets it after each test, so a test calls it in @Before.
	 */
	public static void registerMedia() {
		DataSource.setFileDescriptorTransform((fd, offset) -> "wav " + duration(fd, offset));
		ShadowMediaPlayer.setMediaInfoProvider(AndroidHost::mediaInfo);
	}

	private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
		try {
			Field field = DataSource.class.getDeclaredField("dataSource");
			field.setAccessible(true);
			String name = (String) field.get(source);
			if (name.startsWith("wav ")) {
				return new ShadowMediaPlayer.MediaInfo(Integer.parseInt(name.substring(4)), 0);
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

	/** The WAV at offset in fd. The stream is left open: closing it would close fd. */
	private static int duration(FileDescriptor fd, long offset) {
		ByteBuffer header = ByteBuffer.allocate(44);
		try {
			new FileInputStream(fd).getChannel().read(header, offset);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return duration(header.array());
	}

	/** Milliseconds of a canonical WAV header's data chunk: data bytes / bytes per second. */
	private static int duration(byte[] header) {
		ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
		return (int) (b.getInt(40) * 1000L / b.getInt(28));
	}
}
