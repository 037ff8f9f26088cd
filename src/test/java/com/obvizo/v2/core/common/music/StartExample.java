/*
 * Starts MusicService under Robolectric, queues two tracks, plays them, taps Next then Pause, and
 * prints the notification before and after. Its static helpers build tracks and read or tap the
 * notification for MusicNotificationTest too.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app under Robolectric (see README.md); the tests share its helpers. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        // The host's MediaPlayer plays every source as a three-minute track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180_000, 0));
        // setupService creates the service and delivers a start command.
        MusicService service = Robolectric.setupService(MusicService.class);
        MediaControllerCompat controller = new MediaControllerCompat(service, service.getSessionToken());
        controller.addQueueItem(track("1", "11", null));
        controller.addQueueItem(track("1", "12", null));
        controller.getTransportControls().play();
        print(service);
        tap(service, "Next");
        tap(service, "Pause");
        print(service);
    }

    /** A track as the app's screens queue it: section (also its media id), item id, art URL. */
    public static MediaDescriptionCompat track(String section, String id, String icon) {
        Bundle extras = new Bundle();
        // These are the extra keys that MusicService copies into metadata; the media id is the
        // section, so tracks of one section share it and onPlayFromMediaId picks the first.
        extras.putString("__SECTION_ID__", section);
        extras.putString("__PLAYLIST_ID__", "playlist " + section);
        extras.putString("__UNFORMATTED_ID__", id);
        return new MediaDescriptionCompat.Builder()
                .setMediaId(section)
                .setTitle("Track " + id)
                .setSubtitle("The Kitchen Band")
                .setMediaUri(Uri.parse("https://media.example/" + id + ".mp3"))
                .setIconUri(icon == null ? null : Uri.parse(icon))
                .setExtras(extras)
                .build();
    }

    /** The notification shown, once the main thread has run all that is posted to it. */
    public static Notification shown(Context context) {
        // Idling first runs posted work such as onPrepared and notification updates; 103 is the
        // notification id the tests expect.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(103);
    }

    /** Sends the PendingIntent of the shown notification's action with this label. */
    public static void tap(Context context, String label) throws Exception {
        for (Notification.Action action : shown(context).actions) {
            // Every action with a matching label is sent; with no match nothing happens.
            if (label.contentEquals(action.title)) action.actionIntent.send();
        }
        // Idling again lets the broadcast, and whatever it triggers, finish before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String labels(Notification notification) {
        String labels = "";
        // Each label is followed by a space, so two actions give "Pause Next " with a trailing
        // space.
        for (Notification.Action action : notification.actions) labels += action.title + " ";
        return labels;
    }

    private static void print(Context context) {
        Notification notification = shown(context);
        System.out.println("title: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        System.out.println("text: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        System.out.println("actions: " + labels(notification));
        System.out.println("opens: " + shadowOf(notification.contentIntent).getSavedIntent().getData());
    }
}
