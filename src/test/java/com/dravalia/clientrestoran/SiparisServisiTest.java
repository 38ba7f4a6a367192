/*
 * Drives SiparisServisi and MainActivity under Robolectric against an in-process HttpServer on a
 * loopback port the system picks. The server is created once and its address is published through
 * the "panel" system property. Its handler reads the static volatile fields kod, liste and surum,
 * which @Before resets, so each test sets the panel's answers before starting the service. Each
 * service controller is recorded so @After can destroy it and wait for the "siparis-dinle" threads
 * to end. The service works on its own thread, so assertions poll notifications through bekle.
 */
package com.dravalia.clientrestoran;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

// Servis ve ekran, testin içindeki loopback panele karşı, Android'in başlattığı gibi çalıştırılır.
@RunWith(RobolectricTestRunner.class)
public class SiparisServisiTest {
    /**
     * Static and null-checked in hazirla, so one server serves every test method in the JVM.
     */
    static HttpServer panel;
    /**
     * These are volatile because the server's handler thread reads them while test threads assign
     * them.
     */
    static volatile int kod;
    static volatile String liste, surum;
    static volatile int surumSorgu;

    Application app;
    NotificationManager nm;
    SharedPreferences sp;
    /**
     * Every controller built through servis() is kept here so kapat can destroy it.
     */
    List<ServiceController<SiparisServisi>> servisler = new ArrayList<>();

    @Before public void hazirla() throws Exception {
        if (panel == null) {
            panel = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            panel.createContext("/client/r/api/", x -> {
                // The version path always answers 200 with surum. Any other api path gets kod only
                // when the Cookie header is exactly "oturum=abc", and otherwise gets 401.
                boolean s = x.getRequestURI().getPath().endsWith("surum");
                if (s) surumSorgu++;
                int k = s ? 200 : "oturum=abc".equals(x.getRequestHeaders().getFirst("Cookie")) ? kod : 401;
                byte[] b = (s ? surum : "{\"liste\":" + liste + "}").getBytes("UTF-8");
                // A length of -1 sends no body, so error answers carry only the status.
                x.sendResponseHeaders(k, k == 200 ? b.length : -1);
                if (k == 200) x.getResponseBody().write(b);
                x.close();
            });
            panel.start();
            System.setProperty("panel", "http://127.0.0.1:" + panel.getAddress().getPort());
        }
        // The defaults are a healthy panel, no orders, and a version of "{}", whose missing
        // versionCode reads as 0 and so offers no update.
        kod = 200; liste = "[]"; surum = "{}";
        // This static flag outlives each test and is set by the MainActivity tests, so it is
        // cleared here.
        SiparisServisi.ekranda = false;
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        sp = app.getSharedPreferences("siparis", Context.MODE_PRIVATE);
    }

    @After public void kapat() throws Exception {
        // Destroying each service and then joining its listener threads for up to 5 s stops one
        // test's loop from posting notifications into the next test.
        for (ServiceController<SiparisServisi> s : servisler) s.destroy();
        for (Thread t : dinleyiciler()) t.join(5000);
    }

    ServiceController<SiparisServisi> servis() {
        // Under Robolectric, baslat only records the start intent. That intent is fetched here,
        // and the controller runs onCreate and then onStartCommand with startId 1.
        SiparisServisi.baslat(app);
        ServiceController<SiparisServisi> s = Robolectric.buildService(SiparisServisi.class, shadowOf(app).getNextStartedService());
        servisler.add(s);
        return s.create().startCommand(0, 1);
    }

    static List<Thread> dinleyiciler() {
        List<Thread> l = new ArrayList<>();
        // Listener threads are found by name across every live thread in the JVM.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.isAlive() && "siparis-dinle".equals(t.getName())) l.add(t);
        return l;
    }

    String baslik(int id) {
        Notification n = shadowOf(nm).getNotification(id);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }

    String metin(int id) {
        Notification n = shadowOf(nm).getNotification(id);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    static void bekle(BooleanSupplier kosul) throws InterruptedException {
        // Polls every 50 ms and fails with "zaman aşımı" after 40 s.
        for (long son = System.currentTimeMillis() + 40000; !kosul.getAsBoolean(); Thread.sleep(50))
            assertTrue("zaman aşımı", System.currentTimeMillis() < son);
    }

    /**
     * Each order uses its key as its code, with the fixed channel Trendyol, customer Ali, tutar
     * 1234.5 and indirim 10; the notification text tests check their formatting.
     */
    static String siparis(String anahtar, long zaman, String durum) {
        return "{\"anahtar\":\"" + anahtar + "\",\"kod\":\"" + anahtar + "\",\"kanal\":\"Trendyol\",\"musteri\":\"Ali\","
                + "\"tutar\":1234.5,\"indirim\":10,\"durum\":\"" + durum + "\",\"zaman\":" + zaman + "}";
    }

    /**
     * This is the one cookie value the loopback panel accepts.
     */
    void cerez() { CookieManager.getInstance().setCookie(SiparisServisi.PANEL, "oturum=abc"); }

    /**
     * Further start commands and a second baslat must leave exactly one listener thread and two
     * notification channels.
     */
    @Test public void baslangictaOnPlanBildirimiKilitVeTekIplik() {
        ServiceController<SiparisServisi> s = servis();
        s.startCommand(0, 2);
        SiparisServisi.baslat(app);
        s.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        Notification n = shadowOf(s.get()).getLastForegroundNotification();
        assertEquals("Siparişler dinleniyor", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(SiparisServisi.KANAL_CALISIYOR, n.getChannelId());
        assertEquals(2, nm.getNotificationChannels().size());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(1, dinleyiciler().size());
    }

    /**
     * servisler is cleared after the destroy so kapat does not destroy the same service twice.
     */
    @Test public void durdurmaKilidiBirakirDonguyuBitirir() throws Exception {
        servis().destroy();
        servisler.clear();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        for (Thread t : dinleyiciler()) t.join(5000);
        assertEquals(0, dinleyiciler().size());
    }

    @Test public void cerezYokkenGirisBekleniyor() throws Exception {
        servis();
        bekle(() -> "Giriş bekleniyor".equals(baslik(1)));
    }

    /**
     * With sonZaman at 1000, only K2 (1200, Created) gets its own notification, under id
     * "K2".hashCode(). K1 (900) is older, and K3 and K4 have the statuses Cancelled and
     * UnSupplied. The summary counts 2 active orders, and sonZaman moves to the largest zaman,
     * 1500. The amounts are formatted as 1.234,50 ₺ and −10,00 ₺.
     */
    @Test public void yeniSiparislerBildirilirIptalVeEskilerBildirilmez() throws Exception {
        sp.edit().putLong("sonZaman", 1000).apply();
        cerez();
        liste = "[" + siparis("K1", 900, "Picking") + "," + siparis("K2", 1200, "Created") + ","
                + siparis("K3", 1500, "Cancelled") + "," + siparis("K4", 1400, "UnSupplied") + "]";
        servis();
        bekle(() -> String.valueOf(metin(1)).startsWith("2 aktif sipariş"));
        assertEquals(2, shadowOf(nm).size());
        assertEquals("🔔 Yeni Trendyol siparişi · K2", baslik("K2".hashCode()));
        assertEquals("Ali · 1.234,50 ₺ (indirim −10,00 ₺) · ONAY BEKLİYOR", metin("K2".hashCode()));
        assertEquals(1500, sp.getLong("sonZaman", 0));
    }

    /**
     * Without a stored sonZaman, an order from one second before start is counted as active but
     * not notified, and sonZaman becomes at least the start time.
     */
    @Test public void ilkCalismadaEskiSiparisBildirilmez() throws Exception {
        long once = System.currentTimeMillis();
        cerez();
        liste = "[" + siparis("K1", once - 1000, "Created") + "]";
        servis();
        bekle(() -> String.valueOf(metin(1)).startsWith("1 aktif sipariş"));
        assertEquals(1, shadowOf(nm).size());
        assertTrue(sp.getLong("sonZaman", 0) >= once);
    }

    /**
     * A panel that keeps answering 500 must eventually change notification 1's title to "Bağlantı
     * bekleniyor".
     */
    @Test public void ucBasarisizYoklamadanSonraBaglantiBekleniyor() throws Exception {
        cerez();
        kod = 500;
        servis();
        bekle(() -> "Bağlantı bekleniyor".equals(baslik(1)));
    }

    /**
     * The stored cookie "oturum=eski" gets 401, after which the service must drop "cerez" from
     * preferences and ask for login.
     */
    @Test public void yetkisizYanitSaklananCereziSilerGirisIster() throws Exception {
        sp.edit().putString("cerez", "oturum=eski").apply();
        CookieManager.getInstance().setCookie(SiparisServisi.PANEL, "oturum=eski");
        servis();
        bekle(() -> "Giriş bekleniyor".equals(baslik(1)));
        assertFalse(sp.contains("cerez"));
    }

    /**
     * versionCode 1 is not newer, so notification 3 stays absent. versionCode 5 posts it with
     * "(1.0.5)" in its text. After cancelAll, a third service instance with the same version posts
     * nothing, so the notice is remembered across service instances.
     */
    @Test public void guncellemeHerSurumIcinBirKezBildirilir() throws Exception {
        surum = "{\"versionCode\":1}";
        servis();
        bekle(() -> "Giriş bekleniyor".equals(baslik(1)));
        assertNull(baslik(3));
        surum = "{\"versionCode\":5}";
        servis();
        bekle(() -> baslik(3) != null);
        assertEquals("Uygulama güncellemesi var", baslik(3));
        assertTrue(metin(3).contains("(1.0.5)"));
        nm.cancelAll();
        servis();
        bekle(() -> "Giriş bekleniyor".equals(baslik(1)));
        assertNull(baslik(3));
    }

    @Test public void ekranPaneliAcarServisiBaslatirEkrandaykenSessiz() throws Exception {
        ActivityController<MainActivity> a = Robolectric.buildActivity(MainActivity.class).setup();
        // The WebView is the content frame's first child, because onCreate passes it to
        // setContentView.
        WebView web = (WebView) ((ViewGroup) a.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(SiparisServisi.PANEL, shadowOf(web).getLastLoadedUrl());
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(SiparisServisi.class.getName(), i.getComponent().getClassName());
        assertTrue(SiparisServisi.ekranda);
        sp.edit().putLong("sonZaman", 1000).apply();
        cerez();
        liste = "[" + siparis("K2", 1200, "Created") + "]";
        // The service is built from the intent MainActivity's onCreate started. With the screen
        // showing, the new order K2 gets no notification of its own, and only the summary, id 1,
        // is present.
        servisler.add(Robolectric.buildService(SiparisServisi.class, i).create().startCommand(0, 1));
        bekle(() -> String.valueOf(metin(1)).startsWith("1 aktif sipariş"));
        assertEquals(1, shadowOf(nm).size());
        a.pause();
        assertFalse(SiparisServisi.ekranda);
    }

    /**
     * The first activity gets versionCode 1. The test waits for the query count to rise, sleeps,
     * and drains the main looper so any posted runnable would have run, then checks that nothing
     * opened. The second activity gets versionCode 5, and the test drains the looper until the
     * ACTION_VIEW intent with the new url appears.
     */
    @Test public void guncelleIleYeniSurumIndirilir() throws Exception {
        Intent i = new Intent(app, MainActivity.class).putExtra("guncelle", true);
        surum = "{\"versionCode\":1,\"url\":\"http://127.0.0.1/eski.apk\"}";
        int n = surumSorgu;
        MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        bekle(() -> surumSorgu > n);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(a).getNextStartedActivity());
        surum = "{\"versionCode\":5,\"url\":\"http://127.0.0.1/yeni.apk\"}";
        a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        MainActivity son = a;
        bekle(() -> { shadowOf(Looper.getMainLooper()).idle(); return shadowOf(son).peekNextStartedActivity() != null; });
        Intent ac = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ac.getAction());
        assertEquals("http://127.0.0.1/yeni.apk", ac.getDataString());
    }
}
