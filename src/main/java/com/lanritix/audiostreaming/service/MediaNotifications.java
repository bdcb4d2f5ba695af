/*
 * Keeps a media-style notification in step with a media session and drives the host Service's
 * foreground state from it. As a MediaControllerCompat.Callback it rebuilds the notification on
 * metadata and playback-state changes. The build runs on a dedicated HandlerThread, while posting
 * the notification and starting or stopping foreground are handed back to the main looper.
 * Notification buttons send broadcasts within the app that the registered receiver maps onto the
 * session's transport controls. The notiWasClosed flag is set by Close and cleared when playback
 * resumes, and it suppresses rebuilds in between.
 */
package com.lanritix.audiostreaming.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.lanritix.audiostreaming.R;
import com.lanritix.audiostreaming.service.audio.AudioInterface;

public class MediaNotifications extends MediaControllerCompat.Callback {

    private final Service context;
    private final AudioInterface audioController;
    private Class<? extends Activity> mainActivityCls;
    /**
     * Last built notification: written on the notification thread and read by setForeground on the
     * main thread, which runs only after the build has posted it.
     */
    Notification notification;
    private NotificationManager notificationManager;
    /**
     * Channel creation and every builder use this id. NOTIFICATION_ID is used for both notify and
     * startForeground, so both act on the same notification.
     */
    String CHANNEL_ID = "123456";
    int NOTIFICATION_ID = 101;

    private static final String NOTIFICATION_PLAY = "NOTIFICATION_PLAY";
    private static final String NOTIFICATION_PAUSE = "NOTIFICATION_PAUSE";
    private static final String NOTIFICATION_CLOSE = "NOTIFICATION_CLOSE";
    private static final String NOTIFICATION_SKIP = "NOTIFICATION_SKIP";
    private BroadcastReceiver broadCastReciever;
    boolean isForeground = false;

    MediaControllerCompat mController;
    MediaSessionCompat mediaSession;
    MediaControllerCompat.TransportControls mtControls;
    private final String TAG = "MediaNotifications";
    /**
     * True after the Close button; it blocks rebuilds until the state becomes playing or
     * buffering.
     */
    private boolean notiWasClosed;
    private Handler notiHandler;
    private HandlerThread notiLooper;

    public MediaNotifications(Service context, MediaControllerCompat mController, MediaSessionCompat mediaSession, AudioInterface audioController) {
        this.context = context;
        this.mediaSession = mediaSession;
        this.mController = mController;
        this.mtControls = mController.getTransportControls();
        this.mController.registerCallback(this);
        createNotificationChannel();
        registerBroadcastReciever();
        this.audioController = audioController;
        // A dedicated looper thread builds notifications, album art included, off the main thread.
        // getLooper waits until the thread's looper is prepared, so notiHandler is set before any
        // callback reaches buildNotification, which posts to it.
        notiLooper = new HandlerThread(TAG);
        notiLooper.start();
        notiHandler = new Handler(notiLooper.getLooper());

    }


    /**
     * Until a class is set, tapping the notification uses an empty intent.
     */
    public void setMainActivity(Class cls) {
        this.mainActivityCls = cls;
    }

    /**
     * Play and Pause share request code 1 but differ in action, so they are separate
     * PendingIntents; FLAG_ONE_SHOT lets each be sent once.
     */
    private NotificationCompat.Action buildPlayButton() {
        return new NotificationCompat.Action(
                R.drawable.baseline_play_arrow_black_48,
                "Play", PendingIntent.getBroadcast(context, 1,
                new Intent(NOTIFICATION_PLAY), PendingIntent.FLAG_ONE_SHOT
        ));
    };

    private NotificationCompat.Action buildPauseButton() {
        return new NotificationCompat.Action(
                R.drawable.baseline_pause_black_48,
                "Pause", PendingIntent.getBroadcast(context, 1,
                new Intent(NOTIFICATION_PAUSE), PendingIntent.FLAG_ONE_SHOT
        ));
    };

    private NotificationCompat.Action buildCloseActionButton() {
        return new NotificationCompat.Action(
                R.drawable.baseline_close_black_36,
                "Close", PendingIntent.getBroadcast(context, 3,
                new Intent(NOTIFICATION_CLOSE), PendingIntent.FLAG_ONE_SHOT
        ));
    }
    ;

    private NotificationCompat.Action buildSkipActionButton() {
        return new NotificationCompat.Action(
                R.drawable.baseline_skip_next_black_36,
                "Skip", PendingIntent.getBroadcast(context, 4,
                new Intent(NOTIFICATION_SKIP), PendingIntent.FLAG_ONE_SHOT
        ));
    };

    /**
     * Playing or buffering shows Pause and paused shows Play. Any other state, e.g. STATE_STOPPED
     * or STATE_NONE, falls back to Pause.
     */
    private NotificationCompat.Action getNotificationAction(int playbackState) {
        switch (playbackState) {
            case PlaybackStateCompat.STATE_PLAYING:
            case PlaybackStateCompat.STATE_BUFFERING:
                return buildPauseButton();
            case PlaybackStateCompat.STATE_PAUSED:
                return buildPlayButton();
        }
        return buildPauseButton();
    }


    private void buildNotification(MediaMetadataCompat mMetadata) {
        this.notiHandler.post(
                () -> {
                    // The compact view shows action index 0. That is the Close button, because it
                    // is added first; play/pause is index 1 and Skip, when present, is index 2.
                    androidx.media.app.NotificationCompat.MediaStyle style = new androidx
                            .media
                            .app
                            .NotificationCompat.MediaStyle()
                            .setMediaSession(this.mediaSession.getSessionToken())
                            .setShowActionsInCompactView(0);
                    // The state is read from the session when the build runs, not taken from the
                    // callback, so a build queued behind others uses the latest state.
                    int state = this.mediaSession.getController().getPlaybackState().getState();
                    NotificationCompat.Action action = getNotificationAction(state);
                    // A null artist becomes a single space for the content text.
                    String artist = mMetadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                            .setStyle(style)
                            .setSmallIcon(R.drawable.notification_icon_new)
                            .addAction(buildCloseActionButton())
                            .addAction(action)
                            .setContentTitle(mMetadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                            .setContentIntent(buildMainAcitivityIntent())
                            .setContentText(artist != null ? artist : " ")
                            .setLargeIcon(mMetadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART));

                    // Skip is added only when the metadata has an album and the audio controller
                    // allows skipping.
                    if (mMetadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM) != null &&
                            this.audioController.canSkip()
                    ) {
                        builder.addAction(buildSkipActionButton());
                    }
                    this.notification = builder.build();
                    // Posting the notification and changing foreground state run on the main
                    // looper, using the notification and state captured by this build.
                    new Handler(Looper.getMainLooper())
                            .post(
                                    () -> {
                                        this.notificationManager.notify(NOTIFICATION_ID, this.notification);
                                        setForeground(state);
                                    }
                            );

                }
        );
    }

    /**
     * Only playing and buffering make the service foreground. Every other state calls
     * stopForeground(false), which leaves the notification posted.
     */
    public void setForeground(int state) {
        switch (state) {
            case PlaybackStateCompat.STATE_PLAYING:
            case PlaybackStateCompat.STATE_BUFFERING:
                context.startForeground(NOTIFICATION_ID, notification);
                break;
            case PlaybackStateCompat.STATE_PAUSED:
            case PlaybackStateCompat.STATE_STOPPED:
                context.stopForeground(false);
                break;
            default:
                context.stopForeground(false);
                break;
        }
    }

    public void buildBufferingNotication(MediaMetadataCompat metadata) {
    }


    @Override
    public void onMetadataChanged(MediaMetadataCompat metadata) {
        super.onMetadataChanged(metadata);
        // No rebuild happens while the user has closed the notification.
        if (!notiWasClosed) {
            buildNotification(metadata);
        }
    }

    @Override
    public void onPlaybackStateChanged(PlaybackStateCompat state) {
        super.onPlaybackStateChanged(state);
        // A return to playing or buffering, from any source, clears the closed flag so the
        // notification comes back.
        if (state.getState() == PlaybackStateCompat.STATE_BUFFERING ||
                state.getState() == PlaybackStateCompat.STATE_PLAYING
        ) {
            notiWasClosed = false;
        }

        // The build needs metadata for title and artwork; without it no notification is built.
        if (this.mController.getMetadata() != null && !notiWasClosed ) {
            buildNotification(this.mController.getMetadata());
        }
    }

    private void createNotificationChannel() {

        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; earlier versions only get the manager.
        // IMPORTANCE_LOW posts without sound.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.channel_name);
            String description = context.getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);

            notificationManager.createNotificationChannel(channel);
        }
    }


    private void registerBroadcastReciever() {
        broadCastReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Two steps: the action string maps to a code, then the code to an effect; unknown
                // actions map to -1 and do nothing.
                int action;
                switch (intent.getAction()) {
                    case NOTIFICATION_PLAY:
                        action = 2;
                        break;
                    case NOTIFICATION_PAUSE:
                        action = 1;
                        break;
                    case NOTIFICATION_CLOSE:
                        action = 3;
                        break;
                    case NOTIFICATION_SKIP:
                        action = 0;
                        break;
                    case "exit":
                        action = 4;
                        break;
                    default:
                        action = -1;
                        break;
                }

                switch (action) {
                    case 0:
                        mtControls.skipToNext();
                        break;
                    case 1:
                        mtControls.pause();
                        // Marks the pause as the user's own, unlike a pause caused by focus loss.
                        audioController.getPlaybackStateController().setPausedByUser(true);
                        break;
                    case 2:
                        mtControls.play();
                        break;
                    case 3:
                        // Set before pausing, so the playback-state change the pause triggers does
                        // not rebuild the notification; stopForeground(true) then removes it.
                        notiWasClosed = true;
                        mtControls.pause();
                        audioController.getPlaybackStateController().setPausedByUser(true);
                        MediaNotifications.this.context.stopForeground(true);
                        break;
                    case 4:
                        // "exit" unregisters this receiver and ends the notification thread; later
                        // notification buttons have no effect.
                        context.unregisterReceiver(broadCastReciever);
                        notiLooper.quitSafely();
                }
            }
        };
        IntentFilter filters = new IntentFilter();
        filters.addAction(NOTIFICATION_PLAY);
        filters.addAction(NOTIFICATION_PAUSE);
        filters.addAction(NOTIFICATION_CLOSE);
        filters.addAction(NOTIFICATION_SKIP);
        filters.addAction("exit");
        // Not exported, so only broadcasts from this app or the system reach it, such as the
        // buttons' intents carrying these actions.
        ContextCompat.registerReceiver(context, broadCastReciever, filters, ContextCompat.RECEIVER_NOT_EXPORTED);
    }


    private PendingIntent buildMainAcitivityIntent() {
        Intent intent;
        if (mainActivityCls != null) {
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            intent = new Intent(context, mainActivityCls);
            // SINGLE_TOP with CLEAR_TOP brings an existing activity instance to the front instead
            // of stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            stackBuilder.addParentStack(mainActivityCls);
        } else {
            intent = new Intent();
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its intent
        // on each build.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * cancelAll removes every notification this app posted, not only NOTIFICATION_ID.
     */
    public void destroyNotificationFull() {
        if (this.notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

}
