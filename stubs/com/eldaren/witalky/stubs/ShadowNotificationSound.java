package com.eldaren.witalky.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * Stand-in for the phone's notification sound. The host has no playable media, so the real
 * RingtoneManager.getRingtone gives null; this registers a half-second sound for the asked URI
 * and then calls the real method.
 */
@Implements(RingtoneManager.class)
public class ShadowNotificationSound {

	@Implementation
	protected static Ringtone getRingtone(Context context, Uri ringtoneUri) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, ringtoneUri),
				new ShadowMediaPlayer.MediaInfo(500, 0));
		return reflector(RingtoneManagerReflector.class).getRingtone(context, ringtoneUri);
	}

	@ForType(RingtoneManager.class)
	interface RingtoneManagerReflector {
		@Static
		@Direct
		Ringtone getRingtone(Context context, Uri ringtoneUri);
	}
}
