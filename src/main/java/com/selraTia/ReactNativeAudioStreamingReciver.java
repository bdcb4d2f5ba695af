/*
 * Listens for an "exit" broadcast and makes the streaming module unbind and stop its Signal.
 */
package com.selraTia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ReactNativeAudioStreamingReciver extends BroadcastReceiver {

    private ReactNativeAudioStreamingModule module;

    public ReactNativeAudioStreamingReciver(ReactNativeAudioStreamingModule module){
        this.module = module;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Every other action is ignored.
        if(action.equals("exit")){
            module.unbindAndStopSignal();
        }
    }

}
