/*
 * Reads the settings into ConfigSingleton, wires three buttons, and swaps SleepFragment or
 * SongHistoryContentFragment into one container. Play/Pause and the start of playback go to
 * PlayerService as started-service intents. The button label comes from isPlaying on resume and
 * from the service's local broadcasts while the screen is in front.
 */
package com.calteto.mf5ebb3bcc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * The launcher screen: a Play/Pause button over one container that shows the song history or
 * the sleep timer. The notification's actions open it on the screen they name.
 */
public class MainActivity extends AppCompatActivity {

    Button playBtn;

    /**
     * The button label follows the service, so it is right also when the notification or the
     * sleep timer changed playback.
     */
    private BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Buffering and play broadcasts set their own labels; the only other action in the
            // filter is the stop broadcast, which sets the label back to Play.
            if (PlayerService.BROADCAST_AUDIO_BUFFERING.equals(intent.getAction())) {
                playBtn.setText("Buffering...");
            } else if (PlayerService.BROADCAST_AUDIO_PLAY.equals(intent.getAction())) {
                playBtn.setText("Pause");
            } else {
                playBtn.setText("Play");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Done before anything else, so the service and fragments find the stream and API
        // addresses set; it runs again on every create, and each time only rereads the same
        // resources.
        ConfigSingleton.getInstance().setParentContext(getApplicationContext());

        playBtn = findViewById(R.id.playBtn);
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label decides the action: only "Play" sends INTENT_PLAY, so a tap while the
                // label reads "Buffering..." sends INTENT_PAUSE.
                sendToPlayer(playBtn.getText().equals("Play") ? PlayerService.INTENT_PLAY : PlayerService.INTENT_PAUSE);
            }
        });
        findViewById(R.id.sleepBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScreen(new SleepFragment());
            }
        });
        findViewById(R.id.historyBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScreen(new SongHistoryContentFragment());
            }
        });

        // Only the launcher starts the service: the notification's intents come from a service
        // that runs already, and a recreated screen keeps the one it showed.
        if (savedInstanceState == null) {
            if (Intent.ACTION_MAIN.equals(getIntent().getAction())) {
                sendToPlayer(PlayerService.INTENT_START);
            }
            if (PlayerService.INTENT_ALARM.equals(getIntent().getAction())) {
                showScreen(new SleepFragment());
            } else {
                showScreen(new SongHistoryContentFragment());
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Broadcasts sent while the screen was paused were missed, so the label is taken from the
        // wanted state; during buffering this shows "Pause", since isPlaying is already true.
        playBtn.setText(ConfigSingleton.getInstance().getIsMusicPlaying() ? "Pause" : "Play");
        IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_AUDIO_BUFFERING);
        filter.addAction(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        LocalBroadcastManager.getInstance(this).registerReceiver(playerReceiver, filter);
    }

    @Override
    protected void onPause() {
        // Unregistered here to pair with onResume, so broadcasts never reach a screen that isn't
        // in front.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playerReceiver);
        super.onPause();
    }

    private void sendToPlayer(String action) {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(action);
        // startService also works when the service is already running; it then only delivers the
        // action to it.
        startService(intent);
    }

    private void showScreen(Fragment fragment) {
        // replace removes whatever fragment the container held, so only one screen shows at a
        // time.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
