package com.brivetor.tvlatinauk.view.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.brivetor.myiptv.media.R;

/**
 * The clock's time format (timeFormat) and whether the players pick subtitles (auto_start).
 */
public class SettingsActivity extends AppCompatActivity {
    public static final String FORMAT_24_HOUR = "HH:mm";
    public static final String FORMAT_12_HOUR = "hh:mm a";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        final SharedPreferences timeFormatPrefs = getSharedPreferences("timeFormat", Context.MODE_PRIVATE);
        final SharedPreferences autoStartPrefs = getSharedPreferences("auto_start", Context.MODE_PRIVATE);
        final RadioButton twelveHour = findViewById(R.id.rb_12_hour);
        final CheckBox subtitles = findViewById(R.id.cb_subtitles);
        boolean twelveHourSaved = FORMAT_12_HOUR.equals(timeFormatPrefs.getString("timeFormat", ""));
        ((RadioButton) findViewById(twelveHourSaved ? R.id.rb_12_hour : R.id.rb_24_hour)).setChecked(true);
        subtitles.setChecked(autoStartPrefs.getBoolean("subtitle_active", true));
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                timeFormatPrefs.edit().putString("timeFormat", twelveHour.isChecked() ? FORMAT_12_HOUR : FORMAT_24_HOUR).apply();
                autoStartPrefs.edit().putBoolean("subtitle_active", subtitles.isChecked()).apply();
                finish();
            }
        });
    }
}
