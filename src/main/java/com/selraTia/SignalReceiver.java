/*
 * Handles the "pause", "exit" and "notification-exit" broadcasts for a running Signal. The
 * handling depends on whether a playlist or a live station is active.
 */
package com.selraTia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class SignalReceiver extends BroadcastReceiver {

    private Signal signal;

    public SignalReceiver(Signal signal){
        this.signal = signal;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if(action.equals("pause")){
            // For a playlist, the player's current state decides what is logged before the toggle:
            // a playing player logs a pause and marks it user-paused, and a paused one logs a
            // resume. With no player, only the toggle runs.
            if(signal.isPlayingPlaylist()){
                AudioPlayer mPlayer = signal.getMediaPlayer();
                if(mPlayer!=null){
                    if (mPlayer.isPlaying()) {
                        signal.logPlaylistSongPause(null);
                        signal.setPausedByUser(true);
                    }else {
                        signal.logPlaylistSongResume(null);
                        signal.setPausedByUser(false);
                    }
                }
                signal.togglePlaylistPlayer();

            } else {
                // Live stations start or stop directly instead of toggling a player.
                if (!signal.isPlaying) {
                    signal.play();
                    signal.logStationResume(null);
                    signal.setPausedByUser(false);
                } else {
                    signal.stop();
                }

            }

        }else if(action.equals("exit")){
            // Errors removing the foreground notification are caught, so stop, exitNotification
            // and setAppExited still run.
            try {
                signal.stopForeground(true);
                signal.getNotifyManager().cancelAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
            signal.stop();
            signal.exitNotification();
            signal.setAppExited(true);
        }else if(action.equals("app-start")){
        }else if(action.equals("notification-exit")){
            // Unlike "exit", this does not call stop; it marks playback as user-paused and removes
            // the notification.
            signal.setPausedByUser(true);
            signal.exitNotification();
        }



    }

}
