package com.brivetor.tvlatinauk.view.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivetor.tvlatinauk.stub.IptvServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The README's start command (not part of the test run): starts the stand-in IPTV server, saves
 * it as the login's server, opens the launcher in Robolectric and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        IptvServer server = IptvServer.start(0, new File("stubs/iptvserver/data"));
        RuntimeEnvironment.getApplication().getSharedPreferences("loginPrefs", 0).edit()
                .putString("serverUrl", "127.0.0.1").putString("serverPort", String.valueOf(server.getPort())).apply();
        NewDashboardActivity dashboard = Robolectric.buildActivity(NewDashboardActivity.class).setup().get();
        System.out.println("Screen " + dashboard.getClass().getSimpleName()
                + " (stand-in IPTV server on 127.0.0.1:" + server.getPort() + ")");
        print(dashboard.getWindow().getDecorView());
        server.stop();
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + text.getText()
                    + (text.getText().length() == 0 && text.getHint() != null ? "(" + text.getHint() + ")" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
