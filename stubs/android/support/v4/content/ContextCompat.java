// Stand-in for the Android support library's ContextCompat, which no registry here serves.
package android.support.v4.content;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ContextCompat {
	public static ComponentName startForegroundService(Context context, Intent intent) {
		if (Build.VERSION.SDK_INT >= 26) {
			return context.startForegroundService(intent);
		}
		return context.startService(intent);
	}
}
