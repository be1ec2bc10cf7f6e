/*
 * Plays either one sound or an exhale/inhale pair from a SoundPool on a background thread.
 * playPrepare creates the pool, loads the sounds and starts a worker that runs run in an endless
 * loop. play only stores the durations and sets runThread; once a load has completed, the worker
 * starts playback and sleeps for the given time. playStop stops any flagged stream. The volatile
 * flags carry state between the calling thread, the load callback and the worker.
 */
package com.zalvadex.stresslocator.view.activity.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.zalvadex.stresslocatorcommon.utils.Log;

public class PlaySound implements Runnable {

    private SoundPool sp = null;

    private int soundId;
    private int soundIdInhale;
    private int soundIdExhale;

    /**
     * Stream ids returned by SoundPool.play, kept so that the matching stream can be stopped
     * later.
     */
    private int streamIdInhale = 0;
    private int streamIdExhale = 0;
    private int streamId = 0;
    private volatile boolean playingInhale = false;
    private volatile boolean playingExhale = false;
    private volatile boolean playingPrepared = false;
    private boolean isOneSound = false;
    private boolean playing = false;

    private int durationInhale;
    private int durationExhale;
    private volatile boolean threadIsRunning = false;
    private volatile boolean runThread = false;
    private int duration;

    private void playInhale() {
        // The exhale is stopped first, so only one breathing sound is heard at a time.
        playStopExhale();
        playingInhale = true;
        streamIdInhale = sp.play(soundIdInhale, 1 , 1 , 1 , 0 , 1);
        Log.i("STLOC-", "streamIdInhale = " + streamIdInhale);
    }

    private void playExhale() {
        playStopInhale();
        playingExhale = true;
        streamIdExhale = sp.play(soundIdExhale, 1 , 1 , 1 , 0 , 1);
        Log.i("STLOC-", "streamIdExhale = " + streamIdExhale);
    }

    private void play() {
        playStop();
        playing = true;
        streamId = sp.play(soundId, 1 , 1 , 1 , 0 , 1);
        // returns streamid to stop the sound
        // return 0 if load was not completed
        // means that play_sound not loaded yet
        Log.i("STLOC-", "streamId = " + streamId);
    }

    public boolean isPlayingPrepared() {
        return playingPrepared;
    }

    /**
     * Each call builds a fresh pool and starts another worker thread; playingPrepared stays false
     * until the pool reports a load completion.
     */
    public void playPrepare(Activity activity, int soundIdInhale, int soundIdExhale) {
        isOneSound = false;
        playingPrepared = false;
        // SoundPool.Builder with AudioAttributes exists from API 21 on; older devices use the
        // deprecated constructor.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            createNewSoundPool();
        } else {
            createOldSoundPool();
        }
        this.soundIdExhale = sp.load(activity, soundIdExhale, 1);
        sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                playingPrepared = true;
            }
        });

        this.soundIdInhale = sp.load(activity, soundIdInhale, 1);
        // SoundPool holds a single load listener, so this one replaces the listener set just above
        // and is the one that gets notified.
        sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                playingPrepared = true;
            }
        });

        new Thread(this).start();
    }

    @TargetApi(21)
    protected void createNewSoundPool(){
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        sp = new SoundPool.Builder()
                .setAudioAttributes(attributes)
                .build();
    }

    @SuppressWarnings("deprecation")
    protected void createOldSoundPool(){
        // Allows up to 10 streams at once on the music stream, with source quality 0.
        sp = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
    }

    public void playPrepare(Activity activity, int soundId) {
        playingPrepared = false;
        isOneSound = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            createNewSoundPool();
        } else {
            createOldSoundPool();
        }
        this.soundId = sp.load(activity, soundId, 1);
        sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                playingPrepared = true;
            }
        });
        new Thread(this).start();
    }

    private void playStopInhale() {
        if(playingInhale) {
            playingInhale = false;
            sp.stop(streamIdInhale);
        }
    }

    private void playStopExhale() {
        if(playingExhale) {
            playingExhale = false;
            sp.stop(streamIdExhale);
        }
    }

    /**
     * When a stream is flagged as playing, runThread is cleared as well, so a cycle that play
     * queued but the worker has not yet picked up is cancelled.
     */
    public void playStop() {
        Log.i("STLOC-", "playStop pe=" + playingExhale + ", pi=" + playingInhale);
        if(playingInhale || playingExhale) {
            playingInhale = false;
            playingExhale = false;
            sp.stop(streamIdExhale);
            sp.stop(streamIdInhale);
            runThread = false;
        }
        if(playing) {
            Log.i("STLOC-", "playing = true");
            playing = false;
            sp.stop(streamId);
            runThread = false;
        }
    }

    /**
     * Stops whatever is playing, then signals the worker; playback itself starts on the worker
     * thread.
     */
    public void play(int durationExhale, int durationInhale){
        this.durationExhale = durationExhale;
        this.durationInhale = durationInhale;
        playStop();
        runThread = true;
    }

    public void play(int duration){
        this.duration = duration;
        playStop();
        runThread = true;
    }

    @Override
    public void run() {
        while(true) {
            // Nothing happens until play has set runThread and a load has completed. runThread is
            // cleared at once, so each play call yields a single cycle.
            if(runThread && isPlayingPrepared()) {
                if (isOneSound) {
                    Log.i("STLOC-", "play sound thread, duration = " + duration);
                    runThread = false;
                    play();
                    try {
                        Thread.sleep(duration);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Log.i("STLOC-", "stop sound thread, duration = " + duration);

                } else {
                    Log.i("STLOC-", "start 2sounds");
                    runThread = false;
                    playExhale();
                    try {
                        // With durationExhale at 4000, the exhale runs for 3989 ms, because 11 ms
                        // is taken off each phase.
                        Thread.sleep(durationExhale - 11);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // playStop during the exhale ends the cycle here
                    if (!playingExhale) {
                        continue;
                    }
                    playStopExhale();

                    playInhale();
                    try {
                        Thread.sleep(durationInhale - 11);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    playStopInhale();
                }
            }
            // While waiting, the loop polls every 1 ms instead of spinning at full speed.
            if(!runThread) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
