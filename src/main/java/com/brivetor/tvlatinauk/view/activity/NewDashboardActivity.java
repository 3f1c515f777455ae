package com.brivetor.tvlatinauk.view.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.brivetor.myiptv.media.R;
import com.brivetor.tvlatinauk.miscelleneious.common.ToastHelper;
import com.brivetor.tvlatinauk.view.vlcplayer.NSTVLCPlayerSkyActivity;

/**
 * The launcher: the provider's login, and the way to live TV and the settings.
 */
public class NewDashboardActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String[] LOGIN_KEYS = {"serverUrl", "serverPort", "username", "password"};
    private EditText[] loginFields;
    private SharedPreferences loginPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_dashboard);
        loginPrefs = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        loginFields = new EditText[]{findViewById(R.id.et_server_url), findViewById(R.id.et_server_port),
                findViewById(R.id.et_username), findViewById(R.id.et_password)};
        for (int i = 0; i < LOGIN_KEYS.length; i++) {
            loginFields[i].setText(loginPrefs.getString(LOGIN_KEYS[i], ""));
        }
        findViewById(R.id.btn_live_tv).setOnClickListener(this);
        findViewById(R.id.btn_settings).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return;
        }
        SharedPreferences.Editor editor = loginPrefs.edit();
        for (int i = 0; i < LOGIN_KEYS.length; i++) {
            String value = loginFields[i].getText().toString().trim();
            if (value.isEmpty()) {
                ToastHelper.showToast(this, getString(R.string.field_required, loginFields[i].getHint()));
                return;
            }
            editor.putString(LOGIN_KEYS[i], value);
        }
        editor.apply();
        SharedPreferences timeFormatPrefs = getSharedPreferences("timeFormat", Context.MODE_PRIVATE);
        if (timeFormatPrefs.getString("timeFormat", "").isEmpty()) {
            timeFormatPrefs.edit().putString("timeFormat", SettingsActivity.FORMAT_24_HOUR).apply();
        }
        Intent intent = new Intent(this, NSTVLCPlayerSkyActivity.class);
        intent.putExtra("OPENED_CAT_ID", 0);
        startActivity(intent);
    }
}
