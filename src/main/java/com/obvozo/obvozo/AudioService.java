package com.obvozo.obvozo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioService extends Service {
	public enum State { Preparing, Stopped, Playing, Paused }

	public IBinder onBind(Intent i) {
		return null;
	}
}
