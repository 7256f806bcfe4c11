/*
 * Sleep-timer screen. Two pickers give hours 0-23 and minutes 0-59, and Start hands their total in
 * milliseconds to ConfigSingleton.setCountDownTimer. A local CountDownTimer only shows the time
 * left, once a second. The button text "Start" or "Stop" is the screen's mode: hidePickers and
 * showPickers set it together with the views. When the view is made while the config still holds a
 * timer, the display resumes from the config's remaining time instead of showing the pickers.
 */
package com.calteto.mf5ebb3bcc;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class SleepFragment extends Fragment  {

    NumberPicker hours;
    NumberPicker minutes;
    TextView hourText;
    TextView minuteText;
    TextView sleepTimer;
    Button timerBtn;
    View rootView;
    ConfigSingleton config;
    /**
     * Display-only countdown for the current view; onFinish sets it to null.
     */
    CountDownTimer countDownTimer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.sleep, container, false);
        hours = rootView.findViewById(R.id.hourPicker);
        minutes = rootView.findViewById(R.id.minutePicker);
        hourText = rootView.findViewById(R.id.hourText);
        minuteText = rootView.findViewById(R.id.minuteText);

        hours.setMinValue(0);
        hours.setMaxValue(23);
        // Wrap is off, so scrolling stops at 0 and at the maximum instead of rolling over.
        hours.setWrapSelectorWheel(false);

        minutes.setMinValue(0);
        minutes.setMaxValue(59);
        minutes.setWrapSelectorWheel(false);

        sleepTimer = rootView.findViewById(R.id.sleepTimerView);
        timerBtn = rootView.findViewById(R.id.sleepTimerBtn);

        config = ConfigSingleton.getInstance();
        // A timer set before this view existed is shown again from what the config reports as
        // left.
        if (config.getCountDownTimer() != null ) {
            hidePickers();
            startTimer(config.getCountDownRemains());
        } else {
            showPickers();
        }

        timerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // "Stop" is set only while a countdown runs. onFinish switches back to "Start"
                // when it nulls the field, so cancel here always has a timer.
                if (timerBtn.getText().equals("Stop")) {
                    showPickers();
                    config.cancelCountDownTimer();
                    countDownTimer.cancel();

                } else {
                    hidePickers();
                    showMsg();
                    // 1 h and 30 min give 3,600,000 + 1,800,000 = 5,400,000 ms. The same total
                    // goes to the config and to the on-screen timer.
                    config.setCountDownTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()), getContext());
                    startTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()));
                }
            }
        });

        return rootView;
    }


    private void startTimer(long timeInMilliToWait) {
        countDownTimer = new CountDownTimer(timeInMilliToWait, 1000) {

            public void onTick(long millisUntilFinished) {
                // For 3,725,000 ms: 1 hour, 62 - 60 = 2 minutes and 3725 - 3720 = 5 seconds, shown
                // as "01:02:05".
                String f_time=String.format("%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))
                );
                sleepTimer.setText(f_time);
            }

            public void onFinish() {
                // Only the display ends here; the config's own timer is left as it is.
                countDownTimer = null;
                showPickers();
            }
        }.start();
    }

    private void hidePickers() {
        timerBtn.setText("Stop");
        hours.setVisibility(View.INVISIBLE);
        minutes.setVisibility(View.INVISIBLE);
        sleepTimer.setVisibility(View.VISIBLE);
        hourText.setVisibility(View.INVISIBLE);
        minuteText.setVisibility(View.INVISIBLE);
    }

    private void showPickers() {
        timerBtn.setText("Start");
        hours.setVisibility(View.VISIBLE);
        minutes.setVisibility(View.VISIBLE);
        sleepTimer.setVisibility(View.INVISIBLE);
        hourText.setVisibility(View.VISIBLE);
        minuteText.setVisibility(View.VISIBLE);
    }

    /**
     * A confirmation only; OK just closes the dialog.
     */
    public void showMsg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Sleep Timer Set");
        builder.setMessage("Your sleep timer has been set.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }

        });


        builder.create().show();
    }







    /**
     * The on-screen countdown ends with its view; a new view starts it again from what is left.
     */
    @Override
    public void onDestroyView() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroyView();
    }

    /**
     * Adds nothing to the default handling.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
