/*
 * On each connectivity broadcast, looks up the active network and calls stopMedia when music is
 * wanted but no network is connected.
 */
package com.calteto.mf5ebb3bcc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * A lost connection stops the music, as Pause does, instead of leaving the player to fail.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null means there is no active network at all, handled the same as one not yet connected.
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        ConfigSingleton config = ConfigSingleton.getInstance();
        if (config.getIsMusicPlaying() && (network == null || !network.isConnected())) {
            config.stopMedia();
        }
    }
}
