/*
 * Drives MusicService under Robolectric through a MediaControllerCompat and checks the shown
 * notification, the player's state and the session's playback state. Each test queues tracks from
 * StartExample.track and taps actions by label. shown idles the main looper, so prepared callbacks
 * and broadcasts have run before each assertion. The assertions treat section 1 as regular, 2 and
 * 3 as live, and 4 as having no notification.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.obvizo.foodtakeaway.R;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.data.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;

import static com.obvizo.v2.core.common.music.StartExample.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicNotificationTest {

    private ServiceController<MusicService> mServiceController;
    private MusicService mService;
    private MediaControllerCompat mController;

    @Before
    public void setUp() {
        // Every source reports a three-minute length and no preparation delay, so prepareAsync
        // completes as soon as the looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180_000, 0));
        // The service is only created here, not started with a command as in StartExample.start.
        mServiceController = Robolectric.buildService(MusicService.class).create();
        mService = mServiceController.get();
        mController = new MediaControllerCompat(mService, mService.getSessionToken());
    }

    private Notification play(MediaDescriptionCompat... tracks) {
        for (MediaDescriptionCompat track : tracks) mController.addQueueItem(track);
        mController.getTransportControls().play();
        // Null when no notification with id 103 is shown.
        return shown(mService);
    }

    private static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private ShadowMediaPlayer.State player() {
        // Reads the private player by its field name, so renaming mMediaPlayer breaks these tests.
        return shadowOf((MediaPlayer) ReflectionHelpers.getField(mService, "mMediaPlayer")).getState();
    }

    private int state() {
        return mController.getPlaybackState().getState();
    }

    @Test
    public void recordedTracksShowForegroundNotification() {
        // Playing the first of two tracks leaves out Previous, so Pause is action 0 and the only
        // compact one.
        play(track("1", "11", null), track("1", "12", null));
        Notification notification = shadowOf(mService).getLastForegroundNotification();
        assertEquals(103, shadowOf(mService).getLastForegroundNotificationId());
        assertEquals("Track 11", title(notification));
        assertEquals("The Kitchen Band", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Pause Next ", labels(notification));
        assertArrayEquals(new int[] {0}, notification.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));
    }

    @Test
    public void largeIconIsAppIconGenericIconOrCachedArt() throws Exception {
        String art = getClass().getResource("/album_art.png").toString();
        // Port 0 picks a free port; nothing ever accepts on it, so a request there hangs until the
        // socket closes.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The loader takes one URL at a time: the art waits behind one that never answers.
            String stuck = "http://127.0.0.1:" + silent.getLocalPort() + "/art.png";
            Notification notification = play(track("1", "11", null), track("1", "12", stuck),
                    track("1", "13", art));
            // Track 11 has no art URL and shows the 48-pixel icon; on track 13 the art is still
            // queued behind the stuck request, so the 24-pixel generic icon shows.
            assertEquals(48, notification.getLargeIcon().getBitmap().getWidth());
            tap(mService, "Next");
            tap(mService, "Next");
            assertEquals(24, shown(mService).getLargeIcon().getBitmap().getWidth());
        }
        // Closing the socket ended the stuck request; this waits up to five seconds, 500 polls of
        // 10 ms, for the art to load.
        for (int i = 0; i < 500 && AlbumArtCache.getInstance().getBigImage(art) == null; i++) Thread.sleep(10);
        tap(mService, "Pause");
        // Pause redraws the notification, now with the 40-pixel cached art; back on track 12, its
        // failed load gives the generic icon again.
        assertEquals(40, shown(mService).getLargeIcon().getBitmap().getWidth());
        tap(mService, "Previous");
        assertEquals(24, shown(mService).getLargeIcon().getBitmap().getWidth());
    }

    @Test
    public void disabledSectionPlaysWithoutNotification() {
        // Section 4 plays with no notification and never enters the foreground.
        assertNull(play(track("4", "41", null)));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        assertNull(shadowOf(mService).getLastForegroundNotification());
    }

    @Test
    public void actionsDriveThePlayer() throws Exception {
        play(track("1", "11", null), track("1", "12", null), track("1", "13", null));
        // A new playlist while shown registers the receiver again: Next must still skip once.
        ((MusicNotificationManager) ReflectionHelpers.getField(mService, "mMusicNotificationManager"))
                .startNotification("1", "playlist 2");
        // One skip from track 11 lands on track 12, not 13; with Previous first, Pause becomes
        // compact action 1.
        tap(mService, "Next");
        Notification notification = shown(mService);
        assertEquals("Track 12", title(notification));
        assertEquals("Previous Pause Next ", labels(notification));
        assertArrayEquals(new int[] {1}, notification.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));
        tap(mService, "Pause");
        assertEquals(ShadowMediaPlayer.State.PAUSED, player());
        assertEquals("Previous Play Next ", labels(shown(mService)));
        tap(mService, "Play");
        assertEquals(ShadowMediaPlayer.State.STARTED, player());
        assertEquals("Track 12", title(shown(mService)));
        tap(mService, "Previous");
        assertEquals("Track 11", title(shown(mService)));
    }

    @Test
    public void liveStopResetsOrStopsBySection() throws Exception {
        // The first track is in section 2: its first action carries the stop icon and no
        // chronometer is shown.
        Notification notification = play(track("2", "21", null), track("3", "31", null), track("1", "11", null));
        assertEquals(R.drawable.ic_stop_white_24dp, notification.actions[0].getIcon().getResId());
        assertFalse(notification.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        tap(mService, "Pause");
        // Pause on section 2 resets the player to IDLE and reports STOPPED.
        assertEquals(ShadowMediaPlayer.State.IDLE, player());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
        mController.getTransportControls().skipToNext();
        shown(mService);
        tap(mService, "Pause");
        // Section 3 only pauses the player, yet still reports STOPPED.
        assertEquals(ShadowMediaPlayer.State.PAUSED, player());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
        // A regular track after live ones: its Pause button must reach the receiver.
        mController.getTransportControls().skipToNext();
        tap(mService, "Pause");
        // Section 1 after them reports PAUSED, which shows that its Pause reached the receiver.
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
    }

    @Test
    public void stopLeavesForegroundAndDestroyRemovesNotification() {
        play(track("1", "11", null));
        // Stop keeps the notification but leaves the foreground; destroy removes it and
        // unregisters the play broadcast receiver.
        mController.getTransportControls().stop();
        assertNotNull(shown(mService));
        assertTrue(shadowOf(mService).isForegroundStopped());
        mServiceController.destroy();
        assertNull(shown(mService));
        assertTrue(shadowOf(mService.getApplication()).getReceiversForIntent(
                new Intent("com.obvizo.foodtakeaway.play")).isEmpty());
    }

    @Test
    public void contentIntentOpensSplashscreenWithLink() throws Exception {
        // Track 11 in section 1 links to the scheme plus #!section=1&item=11; a track with a null
        // item id gives an empty data string.
        Intent open = shadowOf(play(track("1", "11", null), track("1", null, null)).contentIntent).getSavedIntent();
        assertEquals(SplashscreenActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("foodtakeaway://#!section=1&item=11", open.getDataString());
        tap(mService, "Next");
        assertEquals("", shadowOf(shown(mService).contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void unknownSectionIsNotLiveWithFlagsOff() {
        // Section 99 is absent from the settings, so its type is null and both flags are false.
        assertNull(Settings.getGbsettingsSectionsType("99"));
        assertFalse(Settings.getGbsettingsSectionsDisablenotificationplayer("99"));
        assertFalse(Settings.getGbsettingsSectionsLivenobufferwhenstopped("99"));
    }

    @Test
    public void noActionAndUnregisteredStopChangeNothing() throws Exception {
        MusicNotificationManager manager = new MusicNotificationManager(mService);
        // An intent with no action is ignored, and stopping a manager marked started that never
        // showed anything throws nothing and shows nothing.
        manager.onReceive(mService, new Intent());
        manager.setStarted(true);
        manager.stopNotification();
        assertNull(shown(mService));
    }
}
