/*
 * Plays one of four sound clips, each chosen by an index from the settings store, one at a time on
 * a dedicated background thread. loadSounds builds a single-stream SoundPool and starts loading;
 * each play method is ignored until its clip reports load complete. A play posts a task that stops
 * the current stream, starts its clip and sleeps for the clip's duration times the loop count. The
 * task then clears the playing flag and runs the callback on that thread. releaseSounds unloads
 * everything and drops the pool, so loadSounds can rebuild it. currentStreamId, currentSoundId and
 * playing are shared between the caller's thread and the sound thread.
 */
package com.cyratix.superdem;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

public class SoundEffectPlayer {
    private Context context;
    /**
     * Load flags are set by the load-complete listener and cleared by releaseSounds. The matching
     * play method does nothing while its flag is false.
     */
    private boolean firstLoaded = false;
    private boolean secondLoaded = false;
    private boolean thirdLoaded = false;
    private boolean fourthLoaded = false;
    private boolean playing = false;
    private SoundPool soundPool = null;
    private int firstSoundId = -1;
    private int secondSoundId = -1;
    private int thirdSoundId = -1;
    private int fourthSoundId = -1;
    /**
     * Stream of the last started clip, or -1 after a stop or release. currentSoundId records which
     * clip that stream is and is never reset.
     */
    private int currentStreamId = -1;
    private int currentSoundId = -1;
    private float firstDuration = -1.0f;
    private float secondDuration = -1.0f;
    private float thirdDuration = -1.0f;
    private float fourthDuration = -1.0f;
    /**
     * Playback tasks run in order on this thread's looper, so each waits for the one before it to
     * finish sleeping.
     */
    private HandlerThread soundThread;
    private Handler handler;

    public SoundEffectPlayer(Context c) {
        context = c;
        soundThread = new HandlerThread("soundThread");
        soundThread.start();
        handler = new Handler(soundThread.getLooper());
    }

    public void stopFourthSound() {
        // Stops only if the fourth clip was the last one started; otherwise the current stream
        // keeps playing. Runs on the caller's thread, not the sound thread.
        if (soundPool != null && currentSoundId == fourthSoundId) {
            soundPool.stop(currentStreamId);
            currentStreamId = -1;
        }
    }

    /**
     * Does nothing while a pool exists. Settings are read only here, so changed choices apply only
     * after releaseSounds and then loadSounds. Each duration, in seconds, is read from
     * LookupTables.soundDurations at the same index as its resource.
     */
    void loadSounds() {
        if (soundPool != null) return;
        SettingsStore settings = SettingsStore.getInstance();
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        soundPool = new SoundPool.Builder()
                .setAudioAttributes(audioAttributes)
                .setMaxStreams(1)
                .build();
        firstSoundId = soundPool.load(context, LookupTables.soundResources[settings.pointOffset], 1);
        firstDuration = LookupTables.soundDurations[settings.pointOffset];
        secondSoundId = soundPool.load(context, LookupTables.soundResources[settings.planeStep], 1);
        secondDuration = LookupTables.soundDurations[settings.planeStep];
        thirdSoundId = soundPool.load(context, LookupTables.soundResources[settings.lineOffset], 1);
        thirdDuration = LookupTables.soundDurations[settings.lineOffset];
        fourthSoundId = soundPool.load(context, LookupTables.soundResources[settings.tileOffset], 1);
        fourthDuration = LookupTables.soundDurations[settings.tileOffset];

        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // status is logged but not checked, so the flag is set on any completion.
                Log.d("debug", "sampleId=" + sampleId);
                Log.d("debug", "status=" + status);
                if (sampleId == firstSoundId) {
                    firstLoaded = true;
                } else if (sampleId == secondSoundId) {
                    secondLoaded = true;
                } else if (sampleId == thirdSoundId) {
                    thirdLoaded = true;
                } else if (sampleId == fourthSoundId) {
                    fourthLoaded = true;
                }
            }
        });
    }

    /**
     * True only while a posted task is sleeping; a play still waiting in the queue does not count.
     */
    public boolean isPlaying() {
        return playing;
    }

    /**
     * Returns without running cb if the first clip has not finished loading.
     */
    public void playFirst(final int loop, final ValueProvider<Boolean> cb) {
        if (!firstLoaded) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // soundPool is read once inside run because releaseSounds may set it to null between
                // post and run.
                SoundPool pool = soundPool;
                if (pool != null && currentStreamId != -1) {
                    pool.stop(currentStreamId); // 現在流れている音を止める．同時に複数の音を流さない．
                }

                playing = true;
                if (pool != null) {
                    // loop counts total plays while SoundPool's argument counts repeats, so loop 1
                    // plays once and loop 3 plays once plus two repeats. loop 0 passes -1, which
                    // SoundPool treats as endless looping, and sleeps 0 ms.
                    currentStreamId = pool.play(firstSoundId, 1.0f, 1.0f, 0, loop - 1, 1.0f);
                    currentSoundId = firstSoundId;
                }
                try {
                    // The sleep holds back queued plays: firstDuration 1.5 with loop 2 waits 3000
                    // ms. Stopping the stream does not cut the wait short. The wait and the
                    // callback still happen if the pool was released.
                    Thread.sleep((int) (1000.0f * firstDuration * loop)); // 入れた音と同じくらい待つ
                } catch (InterruptedException ex) {
                }
                playing = false;
                if (cb != null) {
                    cb.get();
                }
            }
        });
    }

    /**
     * Same rule as stopFourthSound, for the first clip.
     */
    public void stopFirstSound() {
        if (soundPool != null && currentSoundId == firstSoundId) {
            soundPool.stop(currentStreamId);
            currentStreamId = -1;
        }
    }

    /**
     * Same flow as playFirst, with the second clip and its duration.
     */
    public void playSecond(final int loop, final ValueProvider<Boolean> cb) {
        if (!secondLoaded) return;
        handler.post(new Runnable() {

            @Override
            public void run() {
                SoundPool pool = soundPool;
                if (pool != null && currentStreamId != -1) {
                    pool.stop(currentStreamId);
                }

                playing = true;
                if (pool != null) {
                    currentStreamId = pool.play(secondSoundId, 1.0f, 1.0f, 0, loop - 1, 1.0f);
                    currentSoundId = secondSoundId;
                }

                try {
                    Thread.sleep((int) (1000.0f * secondDuration * loop)); // 入れた音と同じくらい待つ
                } catch (InterruptedException ex) {
                }
                playing = false;
                if (cb != null) {
                    cb.get();
                }
            }
        });
    }

    public void stopSecondSound() {
        if (soundPool != null && currentSoundId == secondSoundId) {
            soundPool.stop(currentStreamId);
            currentStreamId = -1;
        }
    }

    /**
     * Same flow as playFirst, with the third clip and its duration.
     */
    public void playThird(final int loop, final ValueProvider<Boolean> cb) {
        if (!thirdLoaded) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                SoundPool pool = soundPool;
                if (pool != null && currentStreamId != -1) {
                    pool.stop(currentStreamId);
                }
                playing = true;
                if (pool != null) {
                    currentStreamId = pool.play(thirdSoundId, 1.0f, 1.0f, 0, loop - 1, 1.0f);
                    currentSoundId = thirdSoundId;
                }
                try {
                    Thread.sleep((int) (1000.0f * thirdDuration * loop)); // 入れた音と同じくらい待つ
                } catch (InterruptedException ex) {
                }
                playing = false;
                if (cb != null) {
                    cb.get();
                }
            }
        });
    }

    public void stopThirdSound() {
        if (soundPool != null && currentSoundId == thirdSoundId) {
            soundPool.stop(currentStreamId);
            currentStreamId = -1;
        }
    }

    /**
     * Same flow as playFirst, with the fourth clip and its duration.
     */
    public void playFourth(final int loop, final ValueProvider<Boolean> cb) {
        if (!fourthLoaded) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                SoundPool pool = soundPool;
                if (pool != null && currentStreamId != -1) {
                    pool.stop(currentStreamId); // 現在流れている音を止める．同時に複数の音を流さない．
                }
                playing = true;
                if (pool != null) {
                    currentStreamId = pool.play(fourthSoundId, 1.0f, 1.0f, 0, loop - 1, 1.0f);
                    currentSoundId = fourthSoundId;
                }
                try {
                    Thread.sleep((int) (1000.0f * fourthDuration * loop)); // 入れた音と同じくらい待つ
                } catch (InterruptedException ex) {
                }
                playing = false;
                if (cb != null) {
                    cb.get();
                }
            }
        });
    }

    /**
     * Unloads each loaded clip and clears its flag so plays return early. It then releases the
     * pool and sets it to null so loadSounds builds a new one. Tasks already queued see a null
     * pool, skip playing, and still sleep and call back.
     */
    public void releaseSounds() {
        if (firstLoaded) {
            if (soundPool != null && firstSoundId != -1) {
                soundPool.stop(firstSoundId);
                soundPool.unload(firstSoundId);
            }
            firstLoaded = false;
        }

        if (secondLoaded) {
            if (soundPool != null && secondSoundId != -1) {
                soundPool.stop(secondSoundId);
                soundPool.unload(secondSoundId);
            }
            secondLoaded = false;
        }
        if (thirdLoaded) {
            if (soundPool != null && thirdSoundId != -1) {
                soundPool.stop(thirdSoundId);
                soundPool.unload(thirdSoundId);
            }
            thirdLoaded = false;
        }
        if (fourthLoaded) {
            if (soundPool != null && fourthSoundId != -1) {
                soundPool.stop(fourthSoundId);
                soundPool.unload(fourthSoundId);
            }
            fourthLoaded = false;
        }
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        currentStreamId = -1;
    }
}
