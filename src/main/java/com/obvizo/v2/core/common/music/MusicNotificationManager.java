/*
 * Builds and keeps up to date the media notification for a MusicService, and turns its button
 * presses back into commands on the service's media session. The constructor gets a media
 * controller through updateSessionToken and prepares one broadcast PendingIntent per button.
 * startNotification reads the current metadata and playback state, builds the notification,
 * registers this receiver and the controller callback, and puts the service in the foreground.
 * After that, mCb rebuilds and reposts the notification on each metadata or playback-state change,
 * and stopNotification undoes the registrations and the foreground state. mController is only set
 * once the service has returned a session token, and startNotification, stopNotification and
 * onReceive all use it.
 */
package com.obvizo.v2.core.common.music;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.obvizo.foodtakeaway.R;
import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.GBApplication;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;

/**
 * Registered at runtime on the service, never in a manifest, and only for the five notification
 * actions below.
 */
public class MusicNotificationManager extends BroadcastReceiver {

    /**
     * One id is shared by startForeground, notify and cancel, so every rebuild replaces the same
     * notification instead of adding one.
     */
    private static final int NOTIFICATION_ID = 103;
    /**
     * All five broadcast PendingIntents use this request code; their differing actions keep them
     * distinct, so FLAG_CANCEL_CURRENT on one does not cancel another.
     */
    private static final int NOTIFICATION_REQUEST_CODE = 100;

    /**
     * Matched in onReceive; each intent is limited to the app's own package through setPackage.
     */
    private static final String ACTION_PAUSE = "com.obvizo.foodtakeaway.pause";
    private static final String ACTION_PLAY = "com.obvizo.foodtakeaway.play";
    private static final String ACTION_STOP = "com.obvizo.foodtakeaway.stop";
    private static final String ACTION_PREV = "com.obvizo.foodtakeaway.prev";
    private static final String ACTION_NEXT = "com.obvizo.foodtakeaway.next";

    private MusicService mMusicService;

    private MediaSessionCompat.Token mSessionToken;
    private MediaControllerCompat mController;
    private MediaControllerCompat.TransportControls mTransportControls;

    /**
     * Built once in the constructor and reused by every rebuilt notification.
     */
    private final PendingIntent mPauseIntent;
    private final PendingIntent mPlayIntent;
    private final PendingIntent mStopIntent;
    private final PendingIntent mPreviousIntent;
    private final PendingIntent mNextIntent;

    private final int mNotificationColor;

    private NotificationManagerCompat mNotificationManager;

    /**
     * Last known session state, written by startNotification and mCb and read by
     * createNotification and onReceive.
     */
    private MediaMetadataCompat mMetadata;
    private PlaybackStateCompat mPlaybackState;

    /**
     * Set once a notification is posted; stopNotification only acts while it is true,
     * updateSessionToken only registers mCb while it is true, and setNotificationPlaybackState
     * drops the foreground state while it is false.
     */
    private boolean mNotificationDisplayed;
    /**
     * Both are copied from metadata extras in createNotification; mSectionId picks the stop
     * behaviour in onReceive, and mPlaylistId decides whether startNotification registers again.
     */
    private String mSectionId;
    private String mPlaylistId;

    /**
     * True when the section's type is LIVE; it swaps pause for stop and turns off the elapsed-time
     * chronometer.
     */
    private boolean mIsLiveStream;

    public MusicNotificationManager(MusicService service) throws RemoteException {
        mMusicService = service;
        // Runs while mNotificationDisplayed is still false, so the controller is created but mCb
        // is not yet registered.
        updateSessionToken();
        mNotificationColor = Color.DKGRAY;

        mNotificationManager = NotificationManagerCompat.from(service);

        String pkg = mMusicService.getPackageName();
        mPauseIntent = PendingIntent.getBroadcast(mMusicService, NOTIFICATION_REQUEST_CODE,
                new Intent(ACTION_PAUSE).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mPlayIntent = PendingIntent.getBroadcast(mMusicService, NOTIFICATION_REQUEST_CODE,
                new Intent(ACTION_PLAY).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mStopIntent = PendingIntent.getBroadcast(mMusicService, NOTIFICATION_REQUEST_CODE,
                new Intent(ACTION_STOP).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mPreviousIntent = PendingIntent.getBroadcast(mMusicService, NOTIFICATION_REQUEST_CODE,
                new Intent(ACTION_PREV).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mNextIntent = PendingIntent.getBroadcast(mMusicService, NOTIFICATION_REQUEST_CODE,
                new Intent(ACTION_NEXT).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);

        // Removes every notification this app has posted, so the first startNotification starts
        // with none shown.
        this.mNotificationManager.cancelAll();
    }

    /**
     * Does nothing at all when the section's settings disable the notification player; otherwise
     * reads the state straight from the controller, because mCb may not be registered yet.
     */
    public void startNotification(String sectionId, String playlistId) {
        if (Settings.getGbsettingsSectionsDisablenotificationplayer(sectionId)) return;

        mMetadata = mController.getMetadata();
        mPlaybackState = mController.getPlaybackState();

        Notification notification = createNotification();
        // createNotification has already run above, so mPlaylistId holds the value from the
        // current metadata.
        if (!mNotificationDisplayed || !playlistId.equals(mPlaylistId)) {
            // A null notification means metadata or playback state is missing; then nothing is
            // registered and the service stays out of the foreground.
            if (notification != null) {
                mController.registerCallback(mCb);
                IntentFilter filter = new IntentFilter();
                filter.addAction(ACTION_NEXT);
                // Live streams get a stop button instead of a pause button (see
                // addPlayPauseAction). Both are registered, since a playlist can mix the two.
                filter.addAction(ACTION_STOP);
                filter.addAction(ACTION_PAUSE);
                filter.addAction(ACTION_PLAY);
                filter.addAction(ACTION_PREV);
                try {
                    // A second registration would deliver each broadcast twice.
                    mMusicService.unregisterReceiver(this);
                } catch (IllegalArgumentException ex) {
                    // receiver was not registered
                }
                mMusicService.registerReceiver(this, filter);
            }
        }

        if (notification != null) {
            mNotificationDisplayed = true;
            // Runs on every call that built a notification, even when registration was skipped, so
            // the shown notification reflects the state just read.
            mMusicService.startForegroundForMusicService(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Uses IMPORTANCE_NONE and private lock-screen visibility; called on every rebuild, and
     * creating a channel whose id already exists does not add a second one.
     */
    @NonNull
    @TargetApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(String channelId, String channelName){
        NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service = (NotificationManager) GBApplication.getAppContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        service.createNotificationChannel(chan);
        return channelId;
    }

    /**
     * The cancel and the unregister share one try, so a receiver that was never registered is
     * ignored after the notification is already cancelled.
     */
    public void stopNotification() {
        if (mNotificationDisplayed) {
            mNotificationDisplayed = false;
            mController.unregisterCallback(mCb);
            mMusicService.stopForegroundForMusicService(true);
            try {
                this.mNotificationManager.cancel(NOTIFICATION_ID);
                mMusicService.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
                // receiver was not registered
            }
        }
    }

    /**
     * Lets the service set the displayed flag without posting, which changes whether
     * updateSessionToken registers mCb and whether setNotificationPlaybackState builds the timing.
     */
    public void setStarted(boolean started) {
        mNotificationDisplayed = started;
    }

    /**
     * Maps each notification button to a transport control on the current session; unknown or null
     * actions are ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action == null) return;

        switch (action) {
            case ACTION_PAUSE:
                mTransportControls.pause();
                break;
            case ACTION_PLAY:
                // Resumes through playFromMediaId with the current metadata's media id, so
                // mMetadata must already be set before any play press.
                mTransportControls.playFromMediaId(mMetadata.getDescription().getMediaId(), null);
                break;
            case ACTION_NEXT:
                mTransportControls.skipToNext();
                break;
            case ACTION_PREV:
                mTransportControls.skipToPrevious();
                break;
            case ACTION_STOP:
                // For this section, the setting chooses between sending the custom action
                // "ACTION_RESET" to the session and a plain stop.
                if (Settings.getGbsettingsSectionsLivenobufferwhenstopped(mSectionId)) {
                    mTransportControls.sendCustomAction("ACTION_RESET", null);
                } else {
                    mTransportControls.stop();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Replaces the controller only when the token changed; mCb moves to the new controller if the
     * notification is displayed.
     */
    private void updateSessionToken() throws RemoteException {
        MediaSessionCompat.Token freshToken = mMusicService.getSessionToken();
        // && binds tighter than ||, so this reads as old null and fresh non-null, or old non-null
        // and different from fresh; two null tokens change nothing.
        if (mSessionToken == null && freshToken != null || mSessionToken != null && !mSessionToken.equals(freshToken)) {
            if (mController != null) {
                mController.unregisterCallback(mCb);
            }
            mSessionToken = freshToken;
            // With a null fresh token the old token is cleared, but mController and
            // mTransportControls keep their old instances.
            if (mSessionToken != null) {
                mController = new MediaControllerCompat(mMusicService, mSessionToken);
                mTransportControls = mController.getTransportControls();
                if (mNotificationDisplayed) {
                    mController.registerCallback(mCb);
                }
            }
        }
    }

    /**
     * Tapping opens SplashscreenActivity with the deep link as data; SINGLE_TOP hands the intent
     * to an instance already on top, and each rebuild cancels the previous content intent.
     */
    private PendingIntent createContentIntent(MediaDescriptionCompat description) {
        Intent openUI = new Intent(mMusicService, SplashscreenActivity.class);
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openUI.setData(Uri.parse(createInternalLink(description)));
        return PendingIntent.getActivity(mMusicService, NOTIFICATION_REQUEST_CODE, openUI,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * The media id fills the section value and the "__UNFORMATTED_ID__" extra fills the item; for
     * example, "abc" and "42" give the scheme followed by "#!section=abc&item=42", and an empty
     * string results if either is empty.
     */
    private String createInternalLink(MediaDescriptionCompat description) {
        String type = description.getMediaId();
        String id = mMetadata.getString("__UNFORMATTED_ID__");
        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(id)) return "";
        return String.format(CommonConstants.DEEP_LINKING_CUSTOM_SCHEME + "#!section=%s&item=%s", type, id);
    }

    /**
     * Returns null until both metadata and playback state are known; it also refreshes mSectionId,
     * mPlaylistId and mIsLiveStream, which later callers rely on.
     */
    private Notification createNotification() {
        if (mMetadata == null || mPlaybackState == null) return null;
        mSectionId = mMetadata.getString("__SECTION_ID__");
        mPlaylistId = mMetadata.getString("__PLAYLIST_ID__");
        mIsLiveStream = Settings.getGbsettingsSectionsType(mSectionId) == SettingsConstants.ModuleType.LIVE;

        String channelId = "media_channel";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // In order to see the notification you need to use or create a channel
            channelId = createNotificationChannel("media_channel", "gb_media_channel");
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mMusicService, channelId);
        MediaDescriptionCompat description = mMetadata.getDescription();
        // Position of the play/pause button in the action list, the only one shown in the compact
        // view; with previous allowed the list is previous, play/pause, next, so the index becomes
        // 1.
        int playPauseActionIndex = 0;

        Bitmap art = null;
        // A thumbnail URL that is not cached falls back to the audio-track icon, while no URL at
        // all uses the app icon.
        String url = mMetadata.getString("__LARGE_THUMBNAIL__");
        if (url != null && !url.isEmpty()) {
            art = AlbumArtCache.getInstance().getBigImage(url);
            if (art == null) {
                art = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.ic_audiotrack_white_24dp);
            }
        } else {
            art = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.icon);
        }

        // The previous and next buttons appear only when the session's advertised action bitmask
        // includes them.
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
            builder.addAction(R.drawable.ic_skip_previous_white_24dp,
                    mMusicService.getString(R.string.label_previous), mPreviousIntent);
            playPauseActionIndex = 1;
        }

        addPlayPauseAction(builder);

        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
            builder.addAction(R.drawable.ic_skip_next_white_24dp,
                    mMusicService.getString(R.string.label_next), mNextIntent);
        }

        builder.setColorized(true);

        androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle();
        style.setShowActionsInCompactView(playPauseActionIndex);
        style.setMediaSession(mSessionToken);
        // The cancel button sends a media-button broadcast carrying a KEYCODE_MEDIA_STOP key-down
        // event.
        style.setShowCancelButton(true);
        style.setCancelButtonIntent(createActionIntent());
        builder.setStyle(style);
        builder.setColor(mNotificationColor);
        builder.setSmallIcon(R.drawable.ic_audiotrack_white_24dp);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setContentIntent(createContentIntent(description));
        builder.setContentTitle(description.getTitle());
        builder.setContentText(description.getSubtitle());
        builder.setLargeIcon(art);
        if (!mIsLiveStream) {
            builder.setUsesChronometer(true);
        }
        // On the first startNotification the displayed flag is still false here, so this drops the
        // foreground state and leaves timing and ongoing unset before startNotification puts the
        // service in the foreground.
        setNotificationPlaybackState(builder);

        return builder.build();
    }

    /**
     * Request code 0 with no flags returns the existing PendingIntent if an equal one is already
     * registered.
     */
    private PendingIntent createActionIntent() {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setPackage(mMusicService.getPackageName());
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
        return PendingIntent.getBroadcast(mMusicService, 0, intent, 0);
    }

    /**
     * While playing, the button pauses, or stops for live streams while still using the pause
     * label; in any other state it plays.
     */
    private void addPlayPauseAction(NotificationCompat.Builder builder) {
        String label;
        int icon;
        PendingIntent intent;
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            label = mMusicService.getString(R.string.label_pause);
            icon = mIsLiveStream ? R.drawable.ic_stop_white_24dp : R.drawable.ic_pause_white_24dp;
            intent = mIsLiveStream ? mStopIntent : mPauseIntent;
        } else {
            label = mMusicService.getString(R.string.label_play);
            icon = R.drawable.ic_play_arrow_white_24dp;
            intent = mPlayIntent;
        }
        builder.addAction(new NotificationCompat.Action(icon, label, intent));
    }

    private void setNotificationPlaybackState(NotificationCompat.Builder builder) {
        if (mPlaybackState == null || !mNotificationDisplayed) {
            this.mMusicService.stopForegroundForMusicService(false);
            return;
        }

        // Setting "when" to now minus the position makes the chronometer count from the track
        // start; at position 30000 ms it starts by showing 0:30.
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING
                && mPlaybackState.getPosition() >= 0) {
            builder.setWhen(System.currentTimeMillis() - mPlaybackState.getPosition());
            builder.setShowWhen(true);
            if (!mIsLiveStream) {
                builder.setUsesChronometer(true);
            }
        } else {
            builder.setWhen(0);
            builder.setShowWhen(false);
            builder.setUsesChronometer(false);
        }

        // Make sure that the notification can be dismissed by the user when we are not playing:
        builder.setOngoing(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING);
    }

    /**
     * Registered only while the notification is displayed, and moved to the new controller when
     * the session token changes.
     */
    private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            mPlaybackState = state;
            // A stopped or empty state calls stopForegroundForMusicService with false and skips
            // the rebuild, unlike stopNotification, which passes true.
            if (state.getState() == PlaybackStateCompat.STATE_STOPPED ||
                    state.getState() == PlaybackStateCompat.STATE_NONE) {
                mMusicService.stopForegroundForMusicService(false);
            } else {
                // Any other state rebuilds the notification and reposts it under the same id,
                // replacing the old one.
                Notification notification = createNotification();
                if (notification != null) {
                    mNotificationManager.notify(NOTIFICATION_ID, notification);
                }
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            mMetadata = metadata;
            Notification notification = createNotification();
            if (notification != null) {
                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
        }

        @Override
        public void onSessionDestroyed() {
            // Asks the service for its current token; if it differs, a new controller is created
            // and mCb is re-registered when displayed.
            super.onSessionDestroyed();
            try {
                updateSessionToken();
            } catch (RemoteException ex) {
                // the session token could not be refreshed
            }
        }
    };
}
