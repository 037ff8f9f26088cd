/*
 * Runs a media session whose queue is filled by controllers, and plays that queue with one
 * MediaPlayer. A session command picks an index. play publishes that item's metadata and prepares
 * its URI asynchronously, and onPrepared starts playback and shows the notification for the item's
 * section and playlist. Every callback shares mPrepared and mCurrentIndex: they decide whether
 * pause and resume may touch the player, and which skip actions setState advertises.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.media.MediaBrowserServiceCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the tracks that screens queue with MediaControllerCompat.addQueueItem, in a media session
 * that the music notification follows.
 */
public class MusicService extends MediaBrowserServiceCompat
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    private MediaSessionCompat mSession;
    private MusicNotificationManager mMusicNotificationManager;
    private MediaPlayer mMediaPlayer;
    /**
     * True only from onPrepared until the next reset; pause and resume check it because
     * MediaPlayer rejects start and pause before it is prepared.
     */
    private boolean mPrepared;

    /**
     * Items keep the order they were added in; each one's queue id is its position at that moment.
     */
    private final List<MediaSessionCompat.QueueItem> mQueue = new ArrayList<>();
    /**
     * Stays -1 until something plays; onPlay then starts from item 0.
     */
    private int mCurrentIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        mSession = new MediaSessionCompat(this, "MusicService");
        // Without this flag MediaControllerCompat.addQueueItem refuses the call, and the queue
        // could never be filled.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);
        mSession.setCallback(new SessionCallback());
        setSessionToken(mSession.getSessionToken());
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        try {
            mMusicNotificationManager = new MusicNotificationManager(this);
        } catch (RemoteException ex) {
            // The manager's constructor declares RemoteException; rethrowing it unchecked makes
            // service creation fail instead of leaving a null manager.
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public void onDestroy() {
        mMusicNotificationManager.stopNotification();
        mMediaPlayer.release();
        mSession.release();
        super.onDestroy();
    }

    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, Bundle rootHints) {
        return new BrowserRoot("root", null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId,
                               @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        result.sendResult(new ArrayList<>());
    }

    public void startForegroundForMusicService(int id, Notification notification) {
        startForeground(id, notification);
    }

    public void stopForegroundForMusicService(boolean removeNotification) {
        stopForeground(removeNotification);
    }

    /** Prepares the item's media; onPrepared starts it. */
    private void play(int index) {
        // Out-of-range indexes are ignored, so skipping past either end keeps the current item:
        // with two items, next from index 1 asks for 2 and stops here.
        if (index < 0 || index >= mQueue.size()) return;
        mCurrentIndex = index;
        MediaDescriptionCompat description = mQueue.get(index).getDescription();
        MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, description.getMediaId())
                .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, description.getTitle())
                .putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, description.getSubtitle());
        // These extras are copied so that metadata readers get the section, playlist and item ids;
        // a missing key stores null.
        for (String key : new String[] {"__SECTION_ID__", "__PLAYLIST_ID__", "__UNFORMATTED_ID__"}) {
            metadata.putString(key, description.getExtras().getString(key));
        }
        if (description.getIconUri() != null) {
            metadata.putString("__LARGE_THUMBNAIL__", description.getIconUri().toString());
        }
        mSession.setMetadata(metadata.build());

        // setDataSource is accepted only by an idle player, hence the reset; clearing mPrepared
        // keeps pause and resume off the player while it buffers.
        mMediaPlayer.reset();
        mPrepared = false;
        try {
            mMediaPlayer.setDataSource(this, description.getMediaUri());
            mMediaPlayer.prepareAsync();
            setState(PlaybackStateCompat.STATE_BUFFERING);
        } catch (IOException ex) {
            // A source that cannot be opened leaves the player reset and unprepared, so a later
            // onPlay retries the same index.
            setState(PlaybackStateCompat.STATE_ERROR);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mPrepared = true;
        start();
    }

    private void start() {
        mMediaPlayer.start();
        setState(PlaybackStateCompat.STATE_PLAYING);
        Bundle extras = mQueue.get(mCurrentIndex).getDescription().getExtras();
        // The notification is started on every start, resumes included, with the current item's
        // section and playlist.
        mMusicNotificationManager.startNotification(extras.getString("__SECTION_ID__"),
                extras.getString("__PLAYLIST_ID__"));
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The next item plays automatically; after the last one the state becomes STOPPED and the
        // index stays on it.
        if (mCurrentIndex + 1 < mQueue.size()) {
            play(mCurrentIndex + 1);
        } else {
            setState(PlaybackStateCompat.STATE_STOPPED);
        }
    }

    private void setState(int state) {
        long actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID;
        // Skip actions follow the index: in a two-item queue, index 0 offers only next and index 1
        // only previous.
        if (mCurrentIndex > 0) actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        if (mCurrentIndex + 1 < mQueue.size()) actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        mSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(state, mMediaPlayer.getCurrentPosition(), 1f)
                .build());
    }

    private class SessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onAddQueueItem(MediaDescriptionCompat description) {
            mQueue.add(new MediaSessionCompat.QueueItem(description, mQueue.size()));
            mSession.setQueue(mQueue);
        }

        @Override
        public void onPlay() {
            // A prepared player resumes where it paused; otherwise the current item, or the first
            // when none has played, is prepared from the start.
            if (mPrepared) {
                start();
            } else {
                play(Math.max(mCurrentIndex, 0));
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // Asking for the item that is already current resumes it rather than restarting it;
            // otherwise the first item with that id plays, and an unknown id does nothing.
            if (mCurrentIndex >= 0
                    && mediaId.equals(mQueue.get(mCurrentIndex).getDescription().getMediaId())) {
                onPlay();
                return;
            }
            for (int i = 0; i < mQueue.size(); i++) {
                if (mediaId.equals(mQueue.get(i).getDescription().getMediaId())) {
                    play(i);
                    return;
                }
            }
        }

        @Override
        public void onPause() {
            // Pausing instead of stopping keeps the player prepared, so Play resumes without
            // preparing again; onStop differs only in the state it reports.
            if (mPrepared) mMediaPlayer.pause();
            setState(PlaybackStateCompat.STATE_PAUSED);
        }

        @Override
        public void onStop() {
            if (mPrepared) mMediaPlayer.pause();
            setState(PlaybackStateCompat.STATE_STOPPED);
        }

        @Override
        public void onSkipToNext() {
            play(mCurrentIndex + 1);
        }

        @Override
        public void onSkipToPrevious() {
            play(mCurrentIndex - 1);
        }

        /** ACTION_RESET drops the buffer, so that the next play prepares the stream afresh. */
        @Override
        public void onCustomAction(String action, Bundle extras) {
            // Only ACTION_RESET is handled; the player is left unprepared, so the next onPlay
            // prepares the current item again.
            if ("ACTION_RESET".equals(action)) {
                mMediaPlayer.reset();
                mPrepared = false;
                setState(PlaybackStateCompat.STATE_STOPPED);
            }
        }
    }
}
