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
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * Plays Android's part for services, which Robolectric only records. Registered for every test in
 * robolectric.properties. A started service is created on first use and gets onStartCommand on the
 * main looper, as on a device (so do the intents of sent PendingIntents); a bound one is created if
 * BIND_AUTO_CREATE asks for it, and the connection gets its onBind result. Services live until the
 * test ends. Each test is a new process: the static state that would outlive a test (the
 * LocalBroadcastManager singleton with earlier receivers, the cache registry, the managers' lists and
 * the running audio services) starts empty.
 */
@Implements(Instrumentation.class)
public class AndroidHost extends ShadowInstrumentation {
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private int startId;

	/** Static state that a process holds: each test starts with it empty, as a new process would. */
	private static final String[][] PROCESS_STATE = {
			{ "android.support.v4.content.LocalBroadcastManager", "mInstance" },
			{ "com.obvozo.obvozo.AudioCacheService", "cacheMaps" },
			{ "com.obvozo.obvozo.Audio509955_PlaylistManager", "currentPlaylist" },
			{ "com.obvozo.obvozo.Audio509960_PlaylistManager", "currentPlaylist" },
			{ "com.obvozo.obvozo.Audio509961_PlaylistManager", "currentPlaylist" },
			{ "com.obvozo.obvozo.Audio509962_PlaylistManager", "currentPlaylist" } };

	public AndroidHost() {
		try {
			for (String[] state : PROCESS_STATE) {
				Field field = Class.forName(state[0]).getDeclaredField(state[1]);
				field.setAccessible(true);
				field.set(null, null);
			}
			Field services = AudioService.class.getDeclaredField("services");
			services.setAccessible(true);
			((java.util.List<?>) services.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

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
				controller = Robolectric.buildService(cls, intent);
				// onCreate directly: ServiceController.create() also idles the main looper, which
				// would run the intents posted meanwhile before this one, each on a second instance.
				controller.get().onCreate();
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException(e);
			}
			services.put(name, controller);
		}
		return controller;
	}
}
