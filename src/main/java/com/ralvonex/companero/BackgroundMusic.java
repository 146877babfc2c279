/*
 * Plays a generated village or battle score as a looping static AudioTrack, but only while
 * foregrounded, with music enabled and with audio focus held. refresh() drives everything on the
 * main thread: it checks the preferences, requests focus, reuses a matching track or queues score
 * generation on one worker thread. The result is posted back to the main thread. A generation
 * counter, bumped by every release(), makes the main thread discard results that a pause, a score
 * switch or a focus loss has made stale. A noisy-audio broadcast pauses playback.
 */
package com.ralvonex.companero;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Loops generated village or battle music while in the foreground and holding audio focus. */
final class BackgroundMusic {
    private final Context context;
    private final AudioManager manager;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Index 0 is the village score and 1 the battle score, filled lazily by the worker.
     */
    private final short[][] scores = new short[2][];
    private AudioTrack track;
    private AudioFocusRequest focus;
    /**
     * playing and pending hold a score index, or -1 for none.
     */
    private int playing = -1, pending = -1, generation;
    private boolean foreground, battle, hasFocus;

    BackgroundMusic(Context context) {
        this.context = context.getApplicationContext();
        manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        BroadcastReceiver noisy = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { pause(); }
        };
        if (Build.VERSION.SDK_INT >= 33) this.context.registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), Context.RECEIVER_NOT_EXPORTED);
        else this.context.registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    void foreground(boolean battleMusic) { foreground = true; battle = battleMusic; refresh(); }

    void refresh() {
        // The music preference defaults to on; when it is off, or the app is not in the
        // foreground, the track and focus are both dropped.
        if (!foreground || !context.getSharedPreferences("ralvonex_audio", Context.MODE_PRIVATE).getBoolean("music", true)) {
            release(); abandon(); return;
        }
        if (!hasFocus) {
            try {
                // The request is built once and reused, with its listener called on the main
                // looper.
                if (focus == null) focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                    .setOnAudioFocusChangeListener(change -> {
                        // A transient loss stops the track but keeps foreground, so a later gain
                        // restarts it. A permanent loss also clears foreground, so only another
                        // foreground() call resumes.
                        if (change == AudioManager.AUDIOFOCUS_GAIN) { hasFocus = true; refresh(); }
                        else { hasFocus = false; release(); if (change == AudioManager.AUDIOFOCUS_LOSS) { foreground = false; abandon(); } }
                    }, main).build();
                hasFocus = manager.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            } catch (RuntimeException ignored) { return; }
        }
        if (!hasFocus) return;
        int scoreIndex = battle ? 1 : 0;
        // The same score is already playing, so only the volume is reapplied, which lets a
        // settings change take effect without restarting.
        if (track != null && playing == scoreIndex) { try { track.setVolume(volume()); } catch (RuntimeException ignored) { } return; }
        // This score is already being prepared, so no second job is queued.
        if (pending == scoreIndex) return;
        // release() bumps generation before the current value is captured, so any later release
        // invalidates this job.
        release(); pending = scoreIndex; int expected = generation;
        worker.execute(() -> {
            // Each score is generated once, serially on the single worker thread.
            if (scores[scoreIndex] == null) scores[scoreIndex] = NoemonMusic.score(scoreIndex == 1);
            short[] pcm = scores[scoreIndex];
            main.post(() -> {
                // A stale result is dropped, but the score stays cached for the next attempt.
                if (expected != generation || !foreground || !hasFocus) return;
                pending = -1;
                try {
                    // Static mode needs the whole buffer up front: two bytes per 16-bit mono
                    // sample, so 48000 samples take 96000 bytes.
                    track = new AudioTrack.Builder().setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()).setAudioFormat(new AudioFormat.Builder()
                        .setSampleRate(NoemonMusic.RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                        .setTransferMode(AudioTrack.MODE_STATIC).setBufferSizeInBytes(pcm.length * 2).build();
                    if (track.getState() == AudioTrack.STATE_UNINITIALIZED) { release(); return; }
                    // Loop count -1 repeats frames 0 to the end indefinitely.
                    track.write(pcm, 0, pcm.length); track.setLoopPoints(0, pcm.length, -1); track.setVolume(volume());
                    playing = scoreIndex; track.play();
                } catch (RuntimeException error) { release(); }
            });
        });
    }

    /**
     * Clamped to 0–100 percent; the default 24 gives 0.24.
     */
    private float volume() { return Math.max(0, Math.min(100, context.getSharedPreferences("ralvonex_audio", Context.MODE_PRIVATE).getInt("music_volume", 24))) / 100f; }
    void pause() { foreground = false; release(); abandon(); }
    private void abandon() { if (focus != null) try { manager.abandonAudioFocusRequest(focus); } catch (RuntimeException ignored) { } hasFocus = false; }
    private void release() { generation++; pending = -1; playing = -1; if (track != null) { try { track.stop(); } catch (RuntimeException ignored) { } try { track.release(); } catch (RuntimeException ignored) { } track = null; } }
}
