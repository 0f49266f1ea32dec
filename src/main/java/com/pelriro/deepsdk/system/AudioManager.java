/*
 * Wraps the system audio service as one shared instance: it reads and sets the music stream
 * volume, mutes it, hands out an audio session id and plays a short bundled notification sound as
 * feedback after each volume change. The constructor needs DeepSDK's application context and loads
 * the sound into a SoundPool once.
 */
package com.pelriro.deepsdk.system;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Build;

import com.pelriro.deepsdk.DeepSDK;
import com.pelriro.deepsdk.R;
import com.pelriro.deepsdk.common.Singleton;

public class AudioManager {

    public static final String TAG = AudioManager.class.getSimpleName();
    private static final Singleton<AudioManager> instanceHolder = new Singleton<AudioManager>() {
        @Override
        protected AudioManager create() {
            return new AudioManager();
        }
    };
    private android.media.AudioManager systemAudioManager;
    /**
     * -1 means no session id has been generated yet; getSessionId fills it on its first call and
     * returns the cached value after that.
     */
    private int audioSessionId;
    private SoundPool soundPool;
    private int soundId;
    /**
     * Highest music stream index, read once at construction.
     */
    public int maxVolume;

    public static AudioManager getInstance() {
        return instanceHolder.get();
    }

    private AudioManager() {
        audioSessionId = -1;
        systemAudioManager = ((android.media.AudioManager) DeepSDK.getInstance()
                .getApplicationContext()
                .getSystemService(Context.AUDIO_SERVICE));
        maxVolume = systemAudioManager.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC);
        soundPool = new SoundPool.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build())
                .build();
        // SoundPool.load runs asynchronously, so a play() that comes before loading completes may
        // produce no sound.
        soundId = soundPool.load(DeepSDK.getInstance().getApplicationContext(), R.raw.meet, 1);
    }

    public int getSessionId(){
        if (audioSessionId == -1){
            audioSessionId = systemAudioManager.generateAudioSessionId();
        }
        return audioSessionId;
    }

    public int getRealVolume(){
        return systemAudioManager.getStreamVolume(android.media.AudioManager.STREAM_MUSIC);
    }

    /**
     * The argument is passed unchanged as the stream index and is not scaled against maxVolume, so
     * callers supply a value in 0..maxVolume.
     */
    public void setPercentageVolume(int percentageVolume){
        systemAudioManager.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, percentageVolume, android.media.AudioManager.FLAG_SHOW_UI);
        play();
    }

    public void adjustVolume(boolean add){
        // Steps one index from the current level. For example, 5 becomes 6 when add is true and 4
        // when it is false.
        systemAudioManager.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, getRealVolume() + (add ?1:-1), android.media.AudioManager.FLAG_SHOW_UI);
        play();
    }

    public void mute(){
        // Below API 23 this does nothing, because ADJUST_MUTE is only used on M and later.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            systemAudioManager.adjustStreamVolume(android.media.AudioManager.STREAM_MUSIC,
                    android.media.AudioManager.ADJUST_MUTE, android.media.AudioManager.FLAG_SHOW_UI);
        }
    }

    public void play(){
        soundPool.play(soundId, 1,1,1,0,1);
    }


}
