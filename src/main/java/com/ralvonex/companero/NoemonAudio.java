/*
 * Plays short synthesized effects and voice clips through static-mode AudioTracks, gated by a
 * stored "enabled" flag. play() renders PCM on a single background thread with NoemonSound.synth
 * and then posts to the main looper to build, fill and start a track. Each post carries the
 * generation value read when play() was called, so clips rendered before a stop() are dropped when
 * they reach the main thread. close() marks the player closed, stops everything and shuts the
 * worker down, after which play() returns at once.
 */
package com.ralvonex.companero;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class NoemonAudio {
    private final Handler main=new Handler(Looper.getMainLooper());
    private final ExecutorService worker=Executors.newSingleThreadExecutor();
    private final ArrayList<AudioTrack>tracks=new ArrayList<>();
    private final SharedPreferences settings;
    private volatile boolean closed;
    /**
     * Bumped by stop(); a queued clip is played only if the value it captured in play() still
     * matches.
     */
    private volatile int generation;
    private long lastVoice;

    NoemonAudio(Context c){settings=c.getApplicationContext().getSharedPreferences("ralvonex_audio",Context.MODE_PRIVATE);}
    boolean enabled(){return settings.getBoolean("enabled",true);}
    void toggle(){settings.edit().putBoolean("enabled",!enabled()).apply();stop();}
    void voice(String id,String mood){play(id,"voice-"+mood,"","light");}
    void play(String id,String kind,String name,String element){
        if(closed||!enabled())return;
        // Attack and combo effects also trigger a "voice-attack" clip, at most once per 700 ms;
        // the nested call uses a voice kind, so it cannot trigger another.
        if(("attack".equals(kind)||"combo".equals(kind))&&SystemClock.uptimeMillis()-lastVoice>700){
            lastVoice=SystemClock.uptimeMillis();
            play(id,"voice-attack",name,element);
        }
        int ticket=generation;
        worker.execute(()->{
            short[]pcm=NoemonSound.synth(id,kind,name,element);
            main.post(()->{
                // Checked again here because stop(), close() or toggle() may have run while the
                // PCM was being synthesized.
                if(closed||ticket!=generation||!enabled())return;
                AudioTrack track=null;
                try{
                    while(tracks.size()>=4)release(tracks.get(0));
                    track=new AudioTrack.Builder()
                            .setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_GAME)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .build())
                            .setAudioFormat(new AudioFormat.Builder()
                                    .setSampleRate(NoemonSound.RATE)
                                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                    .build())
                            .setTransferMode(AudioTrack.MODE_STATIC)
                            .setBufferSizeInBytes(pcm.length*2)
                            .build();
                    // A track that failed to initialize is released and the clip is silently
                    // skipped.
                    if(track.getState()==AudioTrack.STATE_UNINITIALIZED){track.release();return;}
                    track.write(pcm,0,pcm.length);
                    // The stored effects volume is clamped to 0..100 (default 70, giving a gain of
                    // 0.7).
                    track.setVolume(Math.max(0,Math.min(100,settings.getInt("effects_volume",70)))/100f);
                    tracks.add(track);
                    track.play();
                    AudioTrack playing=track;
                    // Frees the track once the clip has finished plus 80 ms; e.g. an 8379-sample
                    // clip lasts 8379*1000/22050 = 380 ms, so release comes at 460 ms.
                    main.postDelayed(()->release(playing),pcm.length*1000L/NoemonSound.RATE+80);
                }catch(RuntimeException e){
                    if(track!=null)release(track);
                }
            });
        });
    }
    private void release(AudioTrack track){
        tracks.remove(track);
        try{track.stop();}catch(RuntimeException ignored){}
        try{track.release();}catch(RuntimeException ignored){}
    }
    void stop(){
        generation++;
        // Clears every pending post on this handler, both clips still waiting to start and the
        // delayed release timers of playing tracks.
        main.removeCallbacksAndMessages(null);
        // Iterates a copy because release() removes each track from the list.
        for(AudioTrack t:new ArrayList<>(tracks))release(t);
    }
    void close(){
        closed=true;
        stop();
        worker.shutdownNow();
    }
}
