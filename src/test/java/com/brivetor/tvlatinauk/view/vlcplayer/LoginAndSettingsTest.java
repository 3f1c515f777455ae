package com.brivetor.tvlatinauk.view.vlcplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.brivetor.myiptv.media.R;
import com.brivetor.tvlatinauk.model.database.ChannelDatabase;
import com.brivetor.tvlatinauk.view.activity.NewDashboardActivity;
import com.brivetor.tvlatinauk.view.activity.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** The launcher's login, the settings, and Sky's Home, Settings and Log out menu items. */
@RunWith(RobolectricTestRunner.class)
public class LoginAndSettingsTest extends PlayerTestSupport {

    private NewDashboardActivity dashboardWith(String server, String port, String username, String password) {
        context.getSharedPreferences("loginPrefs", 0).edit().clear().apply();
        NewDashboardActivity dashboard = Robolectric.buildActivity(NewDashboardActivity.class).setup().get();
        ((EditText) dashboard.findViewById(R.id.et_server_url)).setText(server);
        ((EditText) dashboard.findViewById(R.id.et_server_port)).setText(port);
        ((EditText) dashboard.findViewById(R.id.et_username)).setText(username);
        ((EditText) dashboard.findViewById(R.id.et_password)).setText(password);
        dashboard.findViewById(R.id.btn_live_tv).performClick();
        return dashboard;
    }


    @Test
    public void loggingInSavesTheLoginAndOpensLiveTv() {
        NewDashboardActivity dashboard = dashboardWith("127.0.0.1", "8080", "demo", "demo123");
        SharedPreferences loginPrefs = context.getSharedPreferences("loginPrefs", 0);
        assertEquals("127.0.0.1:8080 demo demo123", loginPrefs.getString("serverUrl", "") + ":"
                + loginPrefs.getString("serverPort", "") + " " + loginPrefs.getString("username", "") + " "
                + loginPrefs.getString("password", ""));
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(NSTVLCPlayerSkyActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(0, started.getIntExtra("OPENED_CAT_ID", -9));
        SharedPreferences timeFormatPrefs = context.getSharedPreferences("timeFormat", 0);
        assertEquals(SettingsActivity.FORMAT_24_HOUR, timeFormatPrefs.getString("timeFormat", ""));
        NSTVLCPlayerSkyActivity sky = openSky();
        assertTrue(text(sky, R.id.time), text(sky, R.id.time).matches("\\d\\d:\\d\\d"));

        timeFormatPrefs.edit().putString("timeFormat", SettingsActivity.FORMAT_12_HOUR).apply();
        dashboardWith("127.0.0.1", "8080", "demo", "demo123");
        assertEquals(SettingsActivity.FORMAT_12_HOUR, timeFormatPrefs.getString("timeFormat", ""));
    }

    @Test
    public void anEmptyFieldIsNamedAndNothingIsSaved() {
        NewDashboardActivity dashboard = dashboardWith("127.0.0.1", "8080", "demo", "");
        assertEquals(dashboard.getString(R.string.field_required,
                ((EditText) dashboard.findViewById(R.id.et_password)).getHint()), ShadowToast.getTextOfLatestToast());
        assertEquals("", context.getSharedPreferences("loginPrefs", 0).getString("username", ""));
        assertEquals(null, shadowOf(dashboard).getNextStartedActivity());
    }

    @Test
    public void savedSettingsAreKeptShownAgainAndShapeSkysClock() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.rb_12_hour).performClick();
        settings.findViewById(R.id.cb_subtitles).performClick();
        settings.findViewById(R.id.btn_save).performClick();
        assertTrue(settings.isFinishing());
        assertFalse(context.getSharedPreferences("auto_start", 0).getBoolean("subtitle_active", true));

        NSTVLCPlayerSkyActivity sky = openSky();
        assertTrue(text(sky, R.id.time), text(sky, R.id.time).matches("\\d\\d:\\d\\d (AM|PM)"));
        SettingsActivity reopened = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(((android.widget.RadioButton) reopened.findViewById(R.id.rb_12_hour)).isChecked());
    }

    @Test
    public void skysHomeAndSettingsItemsOpenThoseScreens() {
        NSTVLCPlayerSkyActivity sky = openSky();
        shadowOf(sky).clickMenuItem(R.id.nav_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(sky).getNextStartedActivity().getComponent().getClassName());
        shadowOf(sky).clickMenuItem(R.id.nav_home);
        assertEquals(NewDashboardActivity.class.getName(), shadowOf(sky).getNextStartedActivity().getComponent().getClassName());
        assertTrue(sky.isFinishing());
    }

    @Test
    public void loggingOutAfterConfirmingForgetsTheLoginAndItsChannels() {
        seedChannelsAndMovies();
        NSTVLCPlayerSkyActivity sky = openSky();
        shadowOf(sky).clickMenuItem(R.id.action_logout1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("", context.getSharedPreferences("loginPrefs", 0).getString("username", ""));
        assertEquals(0, new ChannelDatabase(context).getStreamsByCategory("0", "live").size());
        Intent started = shadowOf(sky).getNextStartedActivity();
        assertEquals(NewDashboardActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void skyResumedWithoutALoginGoesToTheLauncher() {
        context.getSharedPreferences("loginPrefs", 0).edit().clear().apply();
        NSTVLCPlayerSkyActivity sky = openSky();
        assertEquals(NewDashboardActivity.class.getName(), shadowOf(sky).getNextStartedActivity().getComponent().getClassName());
        assertTrue(sky.isFinishing());
    }
}
