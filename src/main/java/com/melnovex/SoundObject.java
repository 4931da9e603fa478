package com.melnovex;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

/**
 * One sound slot of JNILib.tab_sounds. The player is never null, loaded or not, because JNILib
 * calls it without a check; unload() only resets it, so that the slot can be loaded again.
 */
public class SoundObject {
    public MediaPlayer mMediaPlayer = new MediaPlayer();
    private boolean mLoaded = false;

    /**
     * Loads an asset the way VideoPlaybackActivity opens its videos; true when it is ready to play.
     */
    public boolean load(String sound_file) {
        try {
            AssetFileDescriptor afd = JNILib.getAssetManager().openFd(sound_file);
            mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // MediaPlayer does not need the descriptor once setDataSource returns, so it can be
            // closed here.
            afd.close();
            // prepare() is synchronous and blocks the caller until the sound is ready.
            mMediaPlayer.prepare();
            mLoaded = true;
        } catch (IOException e) {
            Log.w("SoundObject", sound_file + ": " + e);
            // reset() returns the player to idle, so a later load() on this slot can set a data
            // source again.
            mMediaPlayer.reset();
            mLoaded = false;
        }
        return mLoaded;
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void unload() {
        // This is reset and not release, so the player stays usable and non-null.
        mMediaPlayer.reset();
        mLoaded = false;
    }
}
