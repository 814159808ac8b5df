/*
 * Previews one sound chosen by index into LookupTables.soundResources. loadSound releases any
 * loaded sound, builds a one-stream SoundPool and starts loading. Its load-complete listener marks
 * the sound loaded and plays it, posting the play call to a dedicated HandlerThread. release
 * unloads and frees the pool so the next loadSound can start over.
 */
package com.cyratix.superdem;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

public class SoundPreviewPlayer {

	private SoundPool soundPool = null;
	private int soundId = -1;
	private boolean loaded = false;
	private Context context;
	private HandlerThread thread;
	private Handler handler;

	public SoundPreviewPlayer(Context context) {
		this.context = context;
		thread = new HandlerThread("soundThread");
		thread.start();
		handler = new Handler(thread.getLooper());
	}

	/**
	 * loop goes straight to SoundPool.play: 0 plays once, -1 repeats until stopped, and n repeats
	 * n more times.
	 */
	private void playSound(final int loop) {
		if (!loaded) {
			return;
		}

		final SoundPool pool = soundPool;
		final int id = soundId;
		handler.post(new Runnable() {
			@Override
			public void run() {
				pool.play(id, 1f, 1f, 0, loop, 1f);
			}
		});
	}

	/**
	 * Does nothing until a load has completed, so a pool that is still loading is kept.
	 */
	public void release() {
		if (loaded) {
			soundPool.unload(soundId);
			soundPool.release();
			loaded = false;
			soundPool = null;
		}
	}

	void loadSound(int kindNumber, int loop) {
		// Clear old sound effects
		release();

		// Reached when a previous load has not completed: release left that pool in place, so this
		// request is dropped.
		if (soundPool != null) {
			return;
		}

		AudioAttributes audioAttributes = new AudioAttributes.Builder()
			.setUsage(AudioAttributes.USAGE_GAME)
			.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
			.build();

		soundPool = new SoundPool.Builder()
			.setAudioAttributes(audioAttributes)
			.setMaxStreams(1)
			.build();


		soundId = soundPool.load(context, LookupTables.soundResources[kindNumber], 1);

		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				Log.d("debug", "sampleId=" + sampleId);
				Log.d("debug", "status=" + status);

				if (sampleId == soundId) {
					loaded = true;
					playSound(loop);
				}
			}
		});
	}
}
