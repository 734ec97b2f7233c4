// Stand-in for the Android support library's LocalBroadcastManager, which no registry here serves.
// An in-process broadcast: each intent is delivered, on the main thread, to the receivers whose
// IntentFilter matches it.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {
	private static LocalBroadcastManager instance;
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BroadcastReceiver> receivers = new ArrayList<>();
	private final List<IntentFilter> filters = new ArrayList<>();

	private LocalBroadcastManager(Context context) {
		this.context = context;
	}

	public static synchronized LocalBroadcastManager getInstance(Context context) {
		Context application = context.getApplicationContext();
		if (instance == null || instance.context != application) {
			instance = new LocalBroadcastManager(application);
		}
		return instance;
	}

	public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		this.receivers.add(receiver);
		this.filters.add(filter);
	}

	public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
		for (int i = this.receivers.size() - 1; i >= 0; i--) {
			if (this.receivers.get(i) == receiver) {
				this.receivers.remove(i);
				this.filters.remove(i);
			}
		}
	}

	/**
	 * The library matches receivers when sending and returns false if none match; this stub
	 * matches only when the main looper runs the post, and returns whether it was queued.
	 */
	public boolean sendBroadcast(final Intent intent) {
		return this.handler.post(new Runnable() {
			@Override
			public void run() {
				for (BroadcastReceiver receiver : LocalBroadcastManager.this.matching(intent)) {
					receiver.onReceive(LocalBroadcastManager.this.context, intent);
				}
			}
		});
	}

	private synchronized List<BroadcastReceiver> matching(Intent intent) {
		List<BroadcastReceiver> result = new ArrayList<>();
		for (int i = 0; i < this.receivers.size(); i++) {
			if (this.filters.get(i).match(this.context.getContentResolver(), intent, false, "LocalBroadcastManager") >= 0) {
				result.add(this.receivers.get(i));
			}
		}
		return result;
	}
}
