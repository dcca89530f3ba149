/*
 * Shows a ten-second countdown before opening ScanningActivity, and a button lets the user move on
 * early. Each path cancels the timer so ScanningActivity is not started twice.
 */
package com.talvoto.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.talvoto.android.R;

public class TourActivity extends AppCompatActivity {
    /**
     * Started in onCreate and cancelled by the proceed button and by onDestroy.
     */
    private CountDownTimer countDownTimer;
    private TextView countDown_timer_txt;
    private Button proceed_btn;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_tour);
        countDown_timer_txt = findViewById(R.id.countdown_timer_txt);
        proceed_btn = findViewById(R.id.proceed_button);
        startCountDownTimer();

        proceed_btn.setOnClickListener(view -> {
            countDownTimer.cancel();

            startActivity(new Intent(this, ScanningActivity.class));
            finish();
        });

    }

    public void startCountDownTimer() {
        // Runs for 10000 ms with a tick every 1000 ms. Integer division shows whole seconds, so
        // 9400 ms left displays 9.
        countDownTimer = new CountDownTimer(10000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                countDown_timer_txt.setText("SECONDS TO MOVE TO NEXT SCREEN: " + (millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                startActivity(new Intent(TourActivity.this, ScanningActivity.class));
                finish();
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a pending onFinish from starting ScanningActivity after this screen is gone.
        countDownTimer.cancel();
    }
}
