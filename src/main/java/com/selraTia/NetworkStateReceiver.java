/*
 * Turns connectivity broadcasts into pause and resume calls on a Signal, so playback stops when
 * the network drops and restarts when it returns. onReceive reads the network info extra and
 * passes connect or no-connectivity events through shouldInformConnect or shouldInformDisconnect.
 * Those gates only pass a change of state that comes more than DEBOUNCE_TIME_MS after the last
 * recorded change, and each pass records the new state and time. stop pauses only playback it
 * finds in the PLAYING status and sets the stopped flag. playOrPause only acts when that flag is
 * set, so the receiver only resumes what it paused itself.
 */
package com.selraTia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.Date;

public class NetworkStateReceiver extends BroadcastReceiver {
    protected enum NetworkState {
        CONNECTED,
        DISCONNECTED
    }
    /**
     * Starts as DISCONNECTED, so the first no-connectivity broadcast after construction is skipped
     * as a repeat.
     */
    private NetworkState lastNetworkState = NetworkState.DISCONNECTED;
    private static Long DEBOUNCE_TIME_MS = 1000L;
    /**
     * Set to the construction time, so a connect broadcast in the first second after construction
     * fails the debounce check and is skipped.
     */
    private Long lastStateUpdateTime = (new Date()).getTime();
    private Signal signal;
    /**
     * Set only by stop and cleared only by playOrPause, pairing each network-loss pause with one
     * resume.
     */
    private boolean stopped = false;


    public NetworkStateReceiver(){}


    public NetworkStateReceiver(Signal signal){
        this.signal = signal;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("app", "Network connectivity change");
        if(intent.getExtras() != null) {
            NetworkInfo activeNetwork = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
            // A CONNECTED network wins; the no-connectivity flag is only checked when there is no
            // connected network info.
            if(activeNetwork != null && activeNetwork.getState().equals(NetworkInfo.State.CONNECTED)) {
                Log.i("app", "Network " + activeNetwork.getTypeName() + " connected");
                // Even when the gate passes, playOrPause does nothing unless an earlier disconnect
                // paused playback.
                if(shouldInformConnect()){
                    playOrPause();
                }


            } else if(intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
                Log.d("app", "There's no network connectivity");
                if(shouldInformDisconnect()){
                    stop();
                }
            }
        } else {
            // No extras: treat as a disconnection
            updateLastNetworkState(NetworkState.DISCONNECTED);
        }
    }

    private NetworkState getLastNetworkState() {
        return lastNetworkState;
    }

    private void updateLastNetworkState(NetworkState state) {
        this.lastNetworkState = state;
        setLastStateUpdateTime((new Date()).getTime());
    }

    private boolean shouldInformConnect(){
        // Both conditions must hold: the state must actually change and the last change must be
        // older than the debounce window. A change that arrives too soon is dropped, not queued.
        if(!getLastNetworkState().equals(NetworkState.CONNECTED) && debounceUpdateTime()){
            Log.i("UFO_TIME","CONNECTED");
            updateLastNetworkState(NetworkState.CONNECTED);
            return true;
        } else{
            Log.i("UFO_TIME","CONNECTED skipped");
            return false;
        }
    };

    private boolean shouldInformDisconnect(){
        if(!getLastNetworkState().equals(NetworkState.DISCONNECTED) && debounceUpdateTime()){
            Log.i("UFO_TIME","DISCONNECTED");
            updateLastNetworkState(NetworkState.DISCONNECTED);
            return true;
        } else {
            Log.i("UFO_TIME","DISCONNECTED skipped");
            return false;
        }
    }

    /**
     * Strictly greater, so exactly 1000 ms is still too soon. For example, with the last update at
     * 10,000 ms, a check at 10,800 gives 800 and returns false, while a check at 11,001 gives
     * 1,001 and returns true.
     */
    private boolean debounceUpdateTime(){
        return (new Date()).getTime() - getLastStateUpdateTime() > DEBOUNCE_TIME_MS;
    }

    public Long getLastStateUpdateTime() {
        return lastStateUpdateTime;
    }

    /**
     * Sets the last state update time
     */
    public void setLastStateUpdateTime(Long lastStateUpdateTime) {
        this.lastStateUpdateTime = lastStateUpdateTime;
    }

    public Signal getSignal() {
        return signal;
    }

    private void stop(){
        // Requires the status string "PLAYING" and also either live or playlist playback, so a
        // stream in any other status is left alone and no resume is armed.
        if(!isStopped() && getSignal() != null && getSignal().getStatus().equals("PLAYING")){
            if(getSignal().isPlaying || getSignal().isPlayingPlaylist()){
                setStopped(true);
                signal.pauseOrPlayOnCall();
            }
        }
    }

    private void playOrPause(){
        // pauseOrPlayOnCall is used as a toggle here, undoing the pause that stop made.
        if(isStopped() && getSignal() != null) {
            setStopped(false);
            signal.pauseOrPlayOnCall();
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }
}
