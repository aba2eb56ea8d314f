/*
 * Plays an alarm tone through a MediaPlayer supplied by the caller, then vibrates and tears the
 * player down after a delay. doInBackground hands the work to playSound. Its "true" or "false"
 * result reaches onPostExecute, which ignores it and calls vibrateAndStop, so the device vibrates
 * even when playback failed. mode picks only the argument given to PlaybackCompletionListener;
 * otherwise both branches set up the player the same way.
 */
package app.ui;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import app.receivers.ReceiverRegistry;
import de.dortetia.aftrack.AFTrack;

import app.tasks.AsyncTaskBase;

/**
 * Plays the alarm sound in doInBackground, then vibrates in onPostExecute and releases the player
 * 1.5 s later on the main looper, so an instance serves one alarm only.
 */
public final class AlarmPlayer extends AsyncTaskBase {

    /**
     * 0 selects the first branch. Every other value takes the default branch, whose only
     * difference is a completion-listener argument of 1.
     */
    public final int mode;
    public final MediaPlayer player;
    public final Uri uri;
    public final Context context;
    /**
     * Waveform timings for ReceiverRegistry.createWaveformEffect, read only on API 26 and later.
     */
    public final long[] pattern;

    public AlarmPlayer(MediaPlayer player, Uri uri, Context context, long[] pattern, int mode) {
        this.mode = mode;
        this.player = player;
        this.uri = uri;
        this.context = context;
        this.pattern = pattern;
    }

    @Override
    public final String doInBackground(Object params) {
        return this.playSound();
    }

    @Override
    public final void onPostExecute(Object result) {
        this.vibrateAndStop();
    }

    public final String playSound() {
        // Stays "true" unless a step below throws. Any exception is logged and reported as "false"
        // instead of propagating.
        String s = "true";
        try {
            switch (this.mode) {
                case 0:
                    this.player.setOnCompletionListener(new PlaybackCompletionListener(0));
                    // MediaPlayer's state order needs the data source set before prepare(), and
                    // prepare() before start(). prepare() is the blocking variant, so it waits
                    // until the source is ready.
                    this.player.setDataSource(AFTrack.getAppContext(), this.uri);

                    // AudioAttributes exist from API 21. Older devices route the tone to the alarm
                    // stream instead, so both paths follow the alarm volume.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        this.player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
                    } else {
                        this.player.setAudioStreamType(AudioManager.STREAM_ALARM);
                    }

                    // 1.0 is the top of MediaPlayer's 0 to 1 scale for each channel, so only the
                    // alarm stream volume sets the loudness.
                    this.player.setVolume(1.0f, 1.0f);
                    // Playing once lets playback reach its end, so the completion listener can
                    // run.
                    this.player.setLooping(false);
                    this.player.prepare();
                    this.player.start();
                    break;
                default:
                    this.player.setOnCompletionListener(new PlaybackCompletionListener(1));
                    this.player.setDataSource(AFTrack.getAppContext(), this.uri);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        this.player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
                    } else {
                        this.player.setAudioStreamType(AudioManager.STREAM_ALARM);
                    }

                    this.player.setVolume(1.0f, 1.0f);
                    this.player.setLooping(false);
                    this.player.prepare();
                    this.player.start();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            s = "false";
        }
        return s;
    }

    public final void vibrateAndStop() {
        switch (this.mode) {
            case 0:
                Vibrator vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
                // The waveform pattern is used only from API 26. Earlier devices get one fixed
                // 1500 ms pulse, which matches the delay below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(ReceiverRegistry.createWaveformEffect(this.pattern));
                } else {
                    vibrator.vibrate(1500L);
                }
                break;
            default:
                Vibrator vibrator2 = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator2.vibrate(ReceiverRegistry.createWaveformEffect(this.pattern));
                } else {
                    vibrator2.vibrate(1500L);
                }
                break;
        }

        // stop, reset and release run 1.5 s later on the main looper, so the main thread does not
        // wait; the player must not be used afterwards. A sound that ended earlier was released by
        // its completion listener, and stop() then throws.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    AlarmPlayer.this.player.stop();
                    AlarmPlayer.this.player.reset();
                    AlarmPlayer.this.player.release();
                } catch (IllegalStateException ise) {
                    ise.printStackTrace();
                }
            }
        }, 1500L);
    }

}
