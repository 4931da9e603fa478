/*
 * Exercises the game's video and sound playback under Robolectric, playing the system's part by
 * firing surface callbacks and by building the video activity from the intent the game starts. The
 * setup gives every media file a 5000 ms duration, starts the game and creates the game view's
 * surface. play opens a video, checks that the game's own surface is hidden and returns the video
 * activity with its surface created; closed checks the reverse. The sound test drives JNILib's
 * sound slots and reads the results from the players' shadows.
 */
package com.melnovex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.melnovex.HdOv3.AppDelegate;
import com.melnovex.hiddenobjectresources.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.Locale;

public class MediaTest extends GameTestBase {
    private AppDelegate game;

    @Before
    public void media() {
        // Every player reports 5000 ms, which is why the video in the first test ends after five
        // seconds of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        game = startGame();
        // KEYBORAD_HANDLER is used as the game's SurfaceView; its callbacks run as if the system
        // had created the surface.
        created((View) JNILib.KEYBORAD_HANDLER);
    }

    private static void created(View view) {
        surface(view, true);
    }

    /** Plays the system's part: the view's surface is created, or destroyed when the screen goes. */
    private static void surface(View view, boolean created) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
        // The callbacks are copied first, so one that adds or removes callbacks while running does
        // not break the loop.
        for (SurfaceHolder.Callback c : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            if (created) {
                c.surfaceCreated(holder);
            } else {
                c.surfaceDestroyed(holder);
            }
        }
    }

    private VideoPlaybackActivity play() {
        JNILib.onNativeMovieStart("/data/videos/intro.mp4");
        // onNativeMoviePoll is true while the video is open and false once it has closed.
        assertTrue(JNILib.onNativeMoviePoll(0));
        idle();
        assertEquals(View.GONE, JNILib.SURFACE_VIEW.getVisibility());
        // Robolectric records the activity the game asks for without launching it, so it is built
        // from that intent here.
        VideoPlaybackActivity video = Robolectric.buildActivity(VideoPlaybackActivity.class,
                shadowOf(game).getNextStartedActivityForResult().intent).setup().get();
        created(video.findViewById(R.id.surface));
        return video;
    }

    private static void closed(VideoPlaybackActivity video) {
        assertTrue(!JNILib.onNativeMoviePoll(0) && video.isFinishing());
        assertEquals(View.VISIBLE, JNILib.SURFACE_VIEW.getVisibility());
    }

    @Test
    public void aTouchOrTheEndClosesTheVideo() {
        VideoPlaybackActivity video = play();
        video.findViewById(R.id.surface).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        closed(video);
        video = play();
        // Four seconds in, the video is still open; one more second reaches the 5000 ms end and
        // closes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(JNILib.onNativeMoviePoll(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        closed(video);
    }

    @Test
    public void subtitlesShowAtTheirTimesInTheLanguage() throws Exception {
        // The subtitle language follows the default locale when the video starts; English is set
        // back because the default is shared with later tests.
        Locale.setDefault(Locale.ENGLISH);
        TextView text = play().findViewById(R.id.subtitle);
        // Each subtitle gives way to a single space before the next, and waitFor must see them in
        // this order.
        for (String s : new String[] {"One", " ", "Two", " "}) {
            waitFor(() -> s.contentEquals(text.getText()));
        }
        Locale.setDefault(Locale.FRENCH);
        TextView fr = play().findViewById(R.id.subtitle);
        waitFor(() -> "Un".contentEquals(fr.getText()));
        Locale.setDefault(Locale.ENGLISH);
    }

    @Test
    public void aNewSurfaceRestartsTheSubtitlesAndTheLostSurfaceStopsThem() throws Exception {
        VideoPlaybackActivity video = play();
        TextView text = video.findViewById(R.id.subtitle);
        waitFor(() -> "One".contentEquals(text.getText()));
        View view = video.findViewById(R.id.surface);
        surface(view, false);
        surface(view, true);
        // Timing from the new surface shows the video started over instead of carrying on from
        // "One".
        long restart = System.nanoTime();
        waitFor(() -> "Two".contentEquals(text.getText()));
        // "Two" starts at 2.2 s into the video, which has started over
        assertTrue(System.nanoTime() - restart >= 2_000_000_000L);
        surface(view, false);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        closed(video);
        idle();
        // The pause leaves time for any subtitle timer still running to post; an idle looper
        // afterwards shows the subtitles stopped with the surface.
        Thread.sleep(200);
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }

    private static float volume(int id) {
        return shadowOf(JNILib.tab_sounds.get(id).mMediaPlayer).getLeftVolume();
    }

    @Test
    public void soundsPlayLoopMuteAndReuseSlots() {
        // ASSERT makes any player call made in a state the player does not allow fail the test.
        ShadowMediaPlayer.setCreateListener((p, s) -> s.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        String click = "Data_full_Android/sounds/click.ogg";
        assertEquals(0, JNILib.addSound(click));
        // Adding the same file again takes a new slot; a missing file gives -1.
        assertEquals(1, JNILib.addSound(click));
        assertEquals(-1, JNILib.addSound("Data_full_Android/sounds/none.ogg"));
        JNILib.playSound(0);
        assertTrue(JNILib.isPlayingSound(0) && !JNILib.isPlayingSound(1));
        JNILib.stopSound(0);
        assertFalse(JNILib.isPlayingSound(0));
        JNILib.setLoopingSound(1, true);
        assertTrue(JNILib.isLoopingSound(1) && !JNILib.isLoopingSound(0));
        JNILib.setVolumeSound(0, 0.3f);
        JNILib.setVolumeSound(1, 0.6f);
        JNILib.muteSounds();
        assertTrue(volume(0) == 0 && volume(1) == 0);
        JNILib.unmuteSounds();
        // Unmuting gives both slots 0.6, the last volume set, not each slot's own 0.3 and 0.6.
        assertTrue(volume(0) == 0.6f && volume(1) == 0.6f);
        JNILib.removeSound(0);
        // The slot freed by removeSound(0) is reused by the next add.
        assertEquals(0, JNILib.addSound(click));
        JNILib.removeSound(1);
        JNILib.muteSounds();
        // Removing slot 1 keeps the list at two entries, and mute still reaches the player read
        // from that slot.
        assertTrue(volume(0) == 0 && volume(1) == 0 && JNILib.tab_sounds.size() == 2);
    }
}
