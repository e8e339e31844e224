/*
 * Plays the default ringtone or notification sound together with vibration. One MediaPlayer is
 * held at a time, and stop() releases it and cancels any vibration.
 */
package com.tornetia;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import com.tornetia.util.Log;

public final class Ringer {
	private static final String TAG = "Ringer";
	private Context context;
	private Vibrator vib;
	private MediaPlayer mediaPlayer;
	/**
	 * In order: wait 0 ms, vibrate 200 ms, pause 500 ms, vibrate 200 ms, pause 1000 ms.
	 */
	private long[] vibrateRingingPattern = { 0, 200, 500, 200, 1000 };

	public Ringer(Context context) {
		this.context = context;

		// Get instance of Vibrator from current Context
		vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	public void playRinging() {
		playSound(getRingtoneUri());
		// Repeat index 0 loops the pattern until stop() cancels it.
		vib.vibrate(vibrateRingingPattern, 0);
	}

	public void playNotification() {
		playSound(getNotificationUri());
		// A single 100 ms pulse, with no repeat.
		vib.vibrate(100);
	}

	public void stop() {
		if (mediaPlayer != null) {
			Log.v(TAG, "Stopping sound");
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		vib.cancel();
	}

	private void playSound(Uri ringtoneUri) {
		// While a player is held, later calls play nothing new, such as playNotification after
		// playRinging, until stop().
		if (mediaPlayer != null)
			return;

		mediaPlayer = new MediaPlayer();

		try {
			mediaPlayer.setDataSource(context, ringtoneUri);

			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

			// At zero ring volume the player is created but never started, and vibration still
			// happens. mediaPlayer stays set, so further plays are skipped until stop().
			if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
				mediaPlayer.prepare();
				mediaPlayer.start();
				Log.v(TAG, "Starting sound");
			}
		} catch (Exception e) {
			// After a failure mediaPlayer also stays set, so no new sound plays until stop().
			e.printStackTrace();
		}
	}

	private Uri getRingtoneUri() {
		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		// If RingtoneManager.getDefaultUri() fails try to use TYPE_NOTIFICATION
		if (uri == null)
			uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		return uri;
	}

	private Uri getNotificationUri() {
		return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	}
}
