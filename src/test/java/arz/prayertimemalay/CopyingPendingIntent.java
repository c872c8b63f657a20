package arz.prayertimemalay;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPendingIntent;

// Android copies the Intent into the system; Robolectric keeps the caller's object, which the app reuses.
@Implements(PendingIntent.class)
public class CopyingPendingIntent extends ShadowPendingIntent {
	@Implementation
	protected static PendingIntent getBroadcast(Context c, int code, Intent i, int flags) {
		return ShadowPendingIntent.getBroadcast(c, code, new Intent(i), flags);
	}
}
