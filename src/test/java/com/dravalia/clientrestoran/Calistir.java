package com.dravalia.clientrestoran;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;
import android.webkit.CookieManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/*
 * Start of the app in the Robolectric host (a stand-in for an Android device), not a test:
 * mvn -q test -Dtest=Calistir -Dpanel=http://127.0.0.1:8080 -Dkullanici=a -Dsifre=b -Dsure=60
 * It does the host's part only: opens MainActivity, starts the service it asked for, logs in as
 * the web view would, leaves the screen, then prints every notification posted or changed.
 */
@RunWith(RobolectricTestRunner.class)
public class Calistir {
    @Test public void calistir() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> ekran = Robolectric.buildActivity(MainActivity.class).setup();
        ServiceController<SiparisServisi> servis = Robolectric.buildService(SiparisServisi.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        HttpURLConnection con = (HttpURLConnection) new URL(SiparisServisi.PANEL + "giris").openConnection();
        con.setDoOutput(true);
        con.getOutputStream().write(("kullanici=" + URLEncoder.encode(System.getProperty("kullanici", ""), "UTF-8")
                + "&sifre=" + URLEncoder.encode(System.getProperty("sifre", ""), "UTF-8")).getBytes("UTF-8"));
        System.out.println("giriş: " + con.getResponseCode());
        String cerez = con.getHeaderField("Set-Cookie");
        if (cerez != null) CookieManager.getInstance().setCookie(SiparisServisi.PANEL, cerez);
        ekran.pause().stop();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Map<Integer, String> gorulen = new HashMap<>();
        for (long son = System.currentTimeMillis() + 1000L * Integer.getInteger("sure", 60); System.currentTimeMillis() < son; Thread.sleep(200)) {
            for (StatusBarNotification b : shadowOf(nm).getActiveNotifications()) {
                String s = b.getNotification().extras.getString(Notification.EXTRA_TITLE) + " | " + b.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
                if (!s.equals(gorulen.put(b.getId(), s))) System.out.println(b.getId() + " | " + s);
            }
        }
        servis.destroy();
    }
}
