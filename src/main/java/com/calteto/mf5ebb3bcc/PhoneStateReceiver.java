/*
 * Reads the call state from the broadcast and calls stopMedia when music is wanted and the phone
 * is ringing or off hook.
 */
package com.calteto.mf5ebb3bcc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * A call that rings or is taken stops the music, as Pause does; it does not start again by itself.
 */
public class PhoneStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The extra may be missing; equals on the constants then returns false, and idle or
        // unknown states change nothing.
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        ConfigSingleton config = ConfigSingleton.getInstance();
        if (config.getIsMusicPlaying() && (TelephonyManager.EXTRA_STATE_RINGING.equals(state)
                || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state))) {
            config.stopMedia();
        }
    }
}
