/*
 * Plays one alarm sound through a single MediaPlayer shared by all instances, and raises the music
 * stream volume for it. The constructor resolves the sound selection and calls play at once. play
 * releases any earlier player, loads the file from the sound folder on storage, starts it and sets
 * STREAM_MUSIC to a fraction of its maximum. When playback completes, the listener releases the
 * player, clears the shared field and reports the end to HBMainSv. isAlarmSoundPlaying and
 * stopAlarmSound act on whichever player the latest instance left in that shared field.
 */
package jp.co.welmerel.hbmoni.add;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;

import java.io.File;
import java.io.IOException;

import jp.co.welmerel.hbmoni.service.HBMainSv;

public class PlaySound {

	/**
	 * Music stream volume read before the first play; -1 means not yet saved, so later plays keep
	 * the first reading instead of overwriting it with the raised level.
	 */
	public static int vol = -1;
	public static int volMax;
	/**
	 * Static, so a new play or stopAlarmSound on any instance releases the player that another
	 * instance started.
	 */
	public static MediaPlayer mpAlarm;
	public static MediaPlayer mpBell;
	public static MediaPlayer mpWarn;
	private int soundPath = -1;
	private double level;
	private boolean debug = false;
	private boolean useRawFolder = false;
	private Context ctxt;

	/**
	 * volumeLevel is a fraction of the stream maximum. soundPath is an index into
	 * soundFileNameList, or into soundwave to look up a raw resource id when useRawFolder is set.
	 */
	public PlaySound(int soundPath, boolean loop, double volumeLevel, Context ctxt) {
		this.ctxt = ctxt;
		this.soundPath = soundPath;
		level = volumeLevel;
		int sel = soundPath;
		if (useRawFolder) {
			sel = HBMainSv.main
				.getResources()
				.getIdentifier(HBMainSv.main.soundwave[soundPath], "raw", "jp.co.welmerel.hbmoni");
		}
		play(sel, loop);
	}

	private void play(int sel, boolean loop) {
		if (useRawFolder) {
			// res/rawにファイルが存在する場合はこちらを使う
			try {
				mpAlarm = MediaPlayer.create(ctxt, sel);
			} catch (IllegalArgumentException e1) {
				e1.printStackTrace();
			} catch (IllegalStateException e1) {
				e1.printStackTrace();
			}

			if (mpAlarm != null)
				mpAlarm.setOnCompletionListener(new OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						mpAlarm.release();
						mpAlarm = null;

						HBMainSv.recSoundPlayEnd();
						HBMainSv.logd("main - play1 end");
					}
				});

			mpAlarm.setOnErrorListener(new OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					HBMainSv.logd("main - play1 error");
					return false;
				}
			});

			mpAlarm.setOnInfoListener(new OnInfoListener() {
				@Override
				public boolean onInfo(MediaPlayer mp, int what, int extra) {
					HBMainSv.logd("main - play1 info");
					return false;
				}
			});

			mpAlarm.setLooping(loop);

			mpAlarm.start();

			if (vol == -1)
				vol = HBMainSv.manager.getStreamVolume(AudioManager.STREAM_MUSIC);
			volMax = HBMainSv.manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			HBMainSv.manager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (volMax * level), 0);
		} else {
			// res/rawにファイルが存在しない場合はこちらを使う
			if (HBMainSv.main.soundFileNameList == null)
				return;

			// An index past the end of the list plays nothing and reports the end straight away
			// through resSoundPlayEnd.
			if (sel >= HBMainSv.main.soundFileNameList.length) {
				HBMainSv.resSoundPlayEnd = true;
				return;
			}

			// The earlier alarm is stopped and its player freed before the shared field is given a
			// new player.
			stopAlarmSound();

			mpAlarm = new MediaPlayer();

			String path = HBMainSv.sdHbRoot + HBMainSv.sdSound + "/" + HBMainSv.main.soundFileNameList[sel];

			File f = new File(path);
			// A missing file returns before playback or any change to the volume.
			if (!f.exists()) {
				return;
			}
			try {
				mpAlarm.setDataSource(path);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (mpAlarm != null)
				mpAlarm.setOnCompletionListener(new OnCompletionListener() {
					// Frees the finished player and clears the shared field, so
					// isAlarmSoundPlaying reports false afterwards.
					public void onCompletion(MediaPlayer mp) {
						mpAlarm.release();
						mpAlarm = null;

						HBMainSv.recSoundPlayEnd();
						HBMainSv.logd("main - play1 end");
					}
				});

			mpAlarm.setOnErrorListener(new OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					HBMainSv.logd("main - play1 error");
					return false;
				}
			});

			mpAlarm.setOnInfoListener(new OnInfoListener() {
				@Override
				public boolean onInfo(MediaPlayer mp, int what, int extra) {
					HBMainSv.logd("main - play1 info");
					return false;
				}
			});

			try {
				mpAlarm.setLooping(loop);
				// prepare has to come after setDataSource and before start; it loads the file on
				// the calling thread.
				mpAlarm.prepare();
				mpAlarm.start();
			} catch (IllegalStateException e1) {
				HBMainSv.loge("ERROR - playAlarmSound() IllegalStateException", e1);
			} catch (IOException e1) {
				HBMainSv.loge("ERROR - playAlarmSound() IOException", e1);
			}

			if (vol == -1)
				vol = HBMainSv.manager.getStreamVolume(AudioManager.STREAM_MUSIC);
			volMax = HBMainSv.manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// The target level is volMax times level, truncated: with a maximum of 15 and level
			// 0.5 the stream is set to 7. Flags 0 shows no volume UI.
			HBMainSv.manager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (volMax * level), 0);

		}
		HBMainSv.loge("Volume@play() = " + vol + ", VolMax = " + volMax);
	}

	public boolean isAlarmSoundPlaying() {
		if (mpAlarm == null)
			return false;
		if (mpAlarm.isPlaying())
			return true;
		return false;
	}

	public void stopAlarmSound() {
		if (mpAlarm != null) {
			mpAlarm.release();
			mpAlarm = null;
		}
	}

}
