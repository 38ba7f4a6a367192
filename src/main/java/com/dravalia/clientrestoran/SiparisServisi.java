/*
 * Runs as a foreground service that polls the restaurant panel every 15 seconds, using the panel's
 * web-login cookie, and raises an alert for each order whose timestamp is newer than the last one
 * seen. onStartCommand starts one background thread running dongu. That loop fetches the order
 * list through getir, posts alerts through siparisBildir, keeps the persistent status notification
 * current through durum, and checks for an app update every six hours. The newest seen timestamp
 * and the cached cookie live in the "siparis" shared preferences, so progress survives restarts.
 * onCreate publishes the foreground notification and takes a partial wake lock; onDestroy stops
 * the loop and releases the lock.
 */
package com.dravalia.clientrestoran;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Arka plan servisi: restoran panelindeki yeni siparişleri uygulama açık olmasa da dinler
 * ve cihazda bildirim atar. Tarayıcı oturumunun çerezi ile /client/r/api/... uç noktası yoklanır.
 *
 * Dayanıklılık notları:
 *  - Ön planda servis + her zaman görünür "Siparişler dinleniyor" bildirimi.
 *  - PARTIAL_WAKE_LOCK: cihaz uykuya yakın da olsa döngü yaşasın.
 *  - START_STICKY.
 *  - Çerez yoksa "Giriş bekleniyor" bildirimi gösterilir; 401'de saklanan çerez silinir.
 */
public class SiparisServisi extends Service {

    /**
     * Id of the high-importance channel for new-order alerts. Sound and vibration are fixed once a
     * channel exists on a device, so changing them requires a different id.
     */
    static final String KANAL_SIPARIS   = "siparis2";
    /**
     * Low-importance channel shared by the persistent status notification and the update notice.
     */
    static final String KANAL_CALISIYOR = "calisiyor";
    /**
     * Passed to startForeground; durum reposts under the same id, so its text replaces the running
     * notice instead of adding a second one.
     */
    static final int    NO_CALISIYOR    = 1;   // ön plan bildirimi
    // Yeni-sipariş bildirimlerinin id'si siparişin anahtarından üretilir.

    private static final String PANEL_BASE = System.getProperty("panel", "https://restoran-panel.example");
    /**
     * Used both as the cookie lookup path in cerez and as the base of the order endpoint in dongu,
     * so the cookie read from the web view matches the path being polled.
     */
    static final String PANEL = PANEL_BASE + "/client/r/";
    private static final long POLL_MS = 15000;       // 15 sn aralıkla yoklama
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms, so update checks are six hours apart.
     */
    private static final long UPDATE_CHECK_MS = 6L * 60 * 60 * 1000;
    /**
     * Set on the main thread in onStartCommand and cleared in onDestroy; volatile so the polling
     * thread sees the stop request at its next loop check.
     */
    private volatile boolean calis = false;
    private Thread dinleyiciThread;
    private PowerManager.WakeLock uyanikKilit;
    // Sipariş ekranı açıkken yeni sipariş bildirimi atılmaz.
    static volatile boolean ekranda = false;

    // ---- servis yaşam döngüsü ----

    public static void baslat(Context c) {
        // On API 26+ startForegroundService obliges the service to call startForeground soon
        // after, which onCreate does. Any exception from the start request is swallowed, so the
        // caller never learns of a failed start.
        Intent i = new Intent(c, SiparisServisi.class);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i);
            else c.startService(i);
        } catch (Exception ignored) { /* arka plan kısıtı vb. */ }
    }

    @Override public void onCreate() {
        super.onCreate();
        kanallar(this);
        Notification n = calisiyorBildirimi("Siparişler dinleniyor", "Yeni sipariş gelince haber verilir.");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 29 a foreground service type is passed; data sync is declared here.
            startForeground(NO_CALISIYOR, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NO_CALISIYOR, n);
        }
        // Uyku modunda da döngü kesilmesin.
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            uyanikKilit = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DravaLia:siparis");
            // Not reference counted, so the single release in onDestroy frees the lock however
            // many acquires happened.
            uyanikKilit.setReferenceCounted(false);
            // Acquired with no timeout, so the lock stays held until onDestroy releases it.
            uyanikKilit.acquire();
        } catch (Exception ignored) {}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs for every start request, including repeated baslat calls; the flag
        // keeps a single polling thread alive.
        if (!calis) {
            calis = true;
            dinleyiciThread = new Thread(new Runnable() { @Override public void run() { dongu(); } }, "siparis-dinle");
            dinleyiciThread.start();
        }
        // START_STICKY asks the system to recreate the service after it is killed; calis starts
        // false in the new instance, so a fresh thread is started.
        return START_STICKY;
    }

    @Override public void onDestroy() {
        calis = false;
        // Interrupting wakes the thread from Thread.sleep, and the resulting InterruptedException
        // breaks the loop instead of waiting out the 15 s.
        if (dinleyiciThread != null) dinleyiciThread.interrupt();
        try { if (uyanikKilit != null && uyanikKilit.isHeld()) uyanikKilit.release(); } catch (Exception ignored) {}
        super.onDestroy();
    }
    @Override public IBinder onBind(Intent i) { return null; }

    // ---- yoklama döngüsü ----

    private void dongu() {
        SharedPreferences sp = getSharedPreferences("siparis", MODE_PRIVATE);
        // İlk çalışmada baz zaman "şimdi" alınır; o ana kadarki siparişler bildirilmez.
        long sonZaman = sp.getLong("sonZaman", 0);
        // A stored 0 means first run. Saving the current time as the watermark means orders
        // already on the panel are never announced.
        if (sonZaman <= 0) {
            sonZaman = System.currentTimeMillis();
            sp.edit().putLong("sonZaman", sonZaman).apply();
        }
        int dusenArdArda = 0;
        // Starting at 0 makes the first pass check for an update immediately, since the current
        // time is far more than six hours after the epoch.
        long sonGuncellemeKontrol = 0;
        while (calis) {
            // 6 saatte bir uygulama güncellemesi kontrolü.
            if (System.currentTimeMillis() - sonGuncellemeKontrol > UPDATE_CHECK_MS) {
                sonGuncellemeKontrol = System.currentTimeMillis();
                try { guncellemeBildir(); } catch (Exception ignored) {}
            }
            try {
                String cerez = cerez();
                // Without a cookie no request is made; the status asks for a login and the loop
                // retries after the normal sleep.
                if (cerez == null || cerez.length() == 0) {
                    durum("Giriş bekleniyor", "Uygulamayı açıp restoran hesabınızla giriş yapın.");
                } else {
                    JSONObject yanit = getir(PANEL + "api/siparisler", cerez);
                    if (yanit == null) {
                        // Art arda 3 başarısız yoklamadan sonra bağlantı durumu gösterilir.
                        dusenArdArda++;
                        // Exceptions caught below also raise the counter, but this message appears
                        // only after a null fetch. For example, two exceptions followed by a
                        // failed fetch give a count of 3 and show it.
                        if (dusenArdArda >= 3) durum("Bağlantı bekleniyor", "Siparişler alınamıyor (internet / kasa bilgisayarı). Yeniden deneniyor…");
                    } else {
                        dusenArdArda = 0;
                        JSONArray liste = yanit.optJSONArray("liste");
                        // Collects the largest timestamp in this batch, starting from the current
                        // watermark so it never moves back.
                        long enYeni = sonZaman;
                        if (liste != null) {
                            for (int i = 0; i < liste.length(); i++) {
                                JSONObject o = liste.optJSONObject(i);
                                if (o == null) continue;
                                long zaman = o.optLong("zaman", 0);
                                if (zaman <= sonZaman) continue;                 // daha önce bildirildi
                                String d = o.optString("durum", "");
                                // İptal edilen / tedarik edilmeyen siparişler bildirilmez.
                                if (!"Cancelled".equals(d) && !"UnSupplied".equals(d)) siparisBildir(o);
                                // Cancelled and unsupplied orders still advance the watermark even
                                // without an alert, so they are not reconsidered. Example:
                                // watermark 1000 with items at 900, 1200 (Created) and 1500
                                // (Cancelled) skips 900, alerts for 1200 and stores 1500.
                                if (zaman > enYeni) enYeni = zaman;
                            }
                        }
                        // Preferences are written only when the watermark moved, avoiding a write
                        // on every poll.
                        if (enYeni != sonZaman) {
                            sonZaman = enYeni;
                            sp.edit().putLong("sonZaman", sonZaman).apply();
                        }
                        // Aktif (bitmemiş) sipariş sayısı — ön plan bildiriminde gösterilir.
                        int aktif = 0;
                        // Counts over the whole returned list, not just new items, so the status
                        // reflects every unfinished order the endpoint reports.
                        if (liste != null) for (int i = 0; i < liste.length(); i++) {
                            JSONObject o2 = liste.optJSONObject(i);
                            if (o2 != null && aktifMi(o2.optString("durum", ""))) aktif++;
                        }
                        // Runs on every successful poll, which also replaces any earlier waiting
                        // message.
                        durum("Siparişler dinleniyor", aktif > 0 ? aktif + " aktif sipariş · yeni sipariş gelince haber verilir" : "Yeni sipariş gelince haber verilir.");
                    }
                }
            } catch (Exception ignored) { dusenArdArda++; }
            // The pause follows every pass, including failures and a missing cookie, so retries
            // keep the same 15 s pace.
            try { Thread.sleep(POLL_MS); } catch (InterruptedException e) { break; }
        }
    }

    // Aktif = mutfakta/yolda olması beklenen sipariş.
    static boolean aktifMi(String d) {
        // Comparisons are exact and case-sensitive, so any other or empty status counts as
        // inactive.
        return "Created".equals(d) || "Picking".equals(d) || "Invoiced".equals(d) || "Shipped".equals(d);
    }

    // ---- yardımcılar ----

    private String cerez() {
        String c = null;
        // Reads from the web view's cookie store. A non-empty result, unless a 401 rejected that same
        // cookie, is copied into preferences, so the service still has a cookie when the store
        // returns none.
        try { c = CookieManager.getInstance().getCookie(PANEL); } catch (Exception ignored) {}
        SharedPreferences sp = getSharedPreferences("siparis", MODE_PRIVATE);
        if (c != null && c.length() > 0 && !c.equals(sp.getString("reddedilen", null))) { sp.edit().putString("cerez", c).apply(); return c; }
        // Falls back to the cached cookie, or null when none was saved or a 401 removed it.
        return sp.getString("cerez", null);
    }

    private JSONObject getir(String adres, String cerez) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(adres).openConnection();
            con.setConnectTimeout(15000); con.setReadTimeout(25000);
            con.setRequestProperty("Cookie", cerez);
            con.setRequestProperty("User-Agent", "EnsariClientApp/2 (servis)");
            int code = con.getResponseCode();
            // A 401 drops the cached cookie and records it as rejected, so cerez no longer takes it
            // from the web view, and returns null like any other failure.
            if (code == 401) { getSharedPreferences("siparis", MODE_PRIVATE).edit().remove("cerez").putString("reddedilen", cerez).apply(); return null; }
            if (code != 200) return null;
            InputStream in = con.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int r;
            while ((r = in.read(buf)) > 0) bos.write(buf, 0, r);
            return new JSONObject(bos.toString("UTF-8"));
        } catch (Exception e) { return null;
        } finally { if (con != null) con.disconnect(); }
    }

    // Yeni sipariş bildirimi — yüksek öncelikli kanalda ses alır; dokununca kaybolur.
    private void siparisBildir(JSONObject o) {
        if (ekranda) return; // sipariş ekranı açık — sistem bildirimi gereksiz
        String kanal = o.optString("kanal", "Online");
        String kod = o.optString("kod", "");
        String musteri = o.optString("musteri", "");
        double tutar = o.optDouble("tutar", 0), ind = o.optDouble("indirim", 0);
        // Turkish locale with exactly two decimals; for example, a tutar of 1234.5 shows as
        // 1.234,50 ₺.
        NumberFormat nf = NumberFormat.getNumberInstance(new Locale("tr","TR"));
        nf.setMinimumFractionDigits(2); nf.setMaximumFractionDigits(2);
        String baslik = "🔔 Yeni " + kanal + " siparişi" + (kod.length()>0 ? " · "+kod : "");
        // The discount part appears only above 0.009, so 0.01 and more are shown. A Created status
        // adds the awaiting-approval mark, and a true deneme flag adds a test mark.
        String icerik = (musteri.length()>0 ? musteri + " · " : "") + nf.format(tutar) + " ₺"
                + (ind > 0.009 ? " (indirim −" + nf.format(ind) + " ₺)" : "")
                + ("Created".equals(o.optString("durum")) ? " · ONAY BEKLİYOR" : "")
                + (o.optBoolean("deneme", false) ? " · deneme" : "");
        Intent gi = new Intent(this, MainActivity.class);
        gi.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // zamana göre değişen istek kodu: her siparişin PendingIntent'i ayrı kalsın
        int reqCode = (int)(System.currentTimeMillis() & 0xFFFF);
        // reqCode is the low 16 bits of the clock, 0 to 65535. FLAG_UPDATE_CURRENT refreshes a
        // matching existing intent instead of creating a new one.
        PendingIntent pi = PendingIntent.getActivity(this, reqCode, gi, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // On API 26+ the builder is bound to the order channel, whose sound and vibration apply.
        // The notification id is the hash of anahtar, falling back to kod, so another alert with
        // the same key replaces the earlier one.
        Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? new Notification.Builder(this, KANAL_SIPARIS) : new Notification.Builder(this);
        b.setSmallIcon(R.drawable.ic_bildirim).setContentTitle(baslik)
         .setContentText(icerik).setStyle(new Notification.BigTextStyle().bigText(icerik))
         .setColor(Color.rgb(0xB0, 0x80, 0x12)).setAutoCancel(true)
         .setContentIntent(pi).setCategory(Notification.CATEGORY_MESSAGE).setVisibility(Notification.VISIBILITY_PUBLIC);
        // Before API 26 there are no channels, so priority and the default sound, vibration and
        // lights are set on each notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) b.setPriority(Notification.PRIORITY_MAX).setDefaults(Notification.DEFAULT_ALL);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(o.optString("anahtar", kod).hashCode(), b.build());
    }

    // Yeni sürüm varsa her sürüm için bir kez bildirim atar.
    private void guncellemeBildir() {
        // A null result from Guncelleme.yeniSurum ends the method without a notice.
        JSONObject sr = Guncelleme.yeniSurum(this);
        if (sr == null) return;
        SharedPreferences sp = getSharedPreferences("siparis", MODE_PRIVATE);
        int vc = sr.optInt("versionCode");
        if (sp.getInt("guncellemeBildirildi", 0) == vc) return; // bu sürüm için zaten haber verildi
        // The version is recorded before posting, so each versionCode is announced only once, even
        // if the notify call fails.
        sp.edit().putInt("guncellemeBildirildi", vc).apply();
        Intent gi = new Intent(this, MainActivity.class);
        // The extra marks the launch as coming from the update notice, for MainActivity to read.
        gi.putExtra("guncelle", true);
        gi.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Fixed request code 7 keeps this PendingIntent apart from the status notification's code
        // 0.
        PendingIntent pi = PendingIntent.getActivity(this, 7, gi, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Posted on the quiet channel under id 3, so a newer version's notice replaces the older
        // one.
        Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? new Notification.Builder(this, KANAL_CALISIYOR) : new Notification.Builder(this);
        b.setSmallIcon(R.drawable.ic_bildirim).setContentTitle("Uygulama güncellemesi var")
         .setContentText("Dokunun, yeni sürüm (1.0." + vc + ") kurulsun.")
         .setColor(Color.rgb(0xB0, 0x80, 0x12)).setAutoCancel(true).setContentIntent(pi);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(3, b.build());
    }

    // ön plan bildirimini güncelle
    private void durum(String baslik, String metin) {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NO_CALISIYOR, calisiyorBildirimi(baslik, metin));
    }

    private Notification calisiyorBildirimi(String baslik, String metin) {
        Intent gi = new Intent(this, MainActivity.class);
        gi.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every rebuilt status notification reuse
        // one PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(this, 0, gi, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? new Notification.Builder(this, KANAL_CALISIYOR) : new Notification.Builder(this);
        // Ongoing so the user cannot swipe it away while the service runs; the time is hidden
        // because durum reposts it on every poll.
        b.setSmallIcon(R.drawable.ic_bildirim).setContentTitle(baslik)
         .setContentText(metin).setColor(Color.rgb(0xB0, 0x80, 0x12))
         .setOngoing(true).setShowWhen(false).setContentIntent(pi);
        return b.build();
    }

    static void kanallar(Context context) {
        // Channels exist only from API 26; earlier versions rely on the per-notification settings
        // in siparisBildir.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // createNotificationChannel leaves an existing channel's sound, vibration and importance
        // unchanged, so repeated calls only refresh the name and description.
        NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        // ön plan servis bildirimi — sessiz
        NotificationChannel c1 = new NotificationChannel(KANAL_CALISIYOR, "Sipariş dinleyici (sürekli)", NotificationManager.IMPORTANCE_LOW);
        c1.setDescription("Uygulama arka planda siparişleri dinlerken görünen sessiz bildirim");
        c1.setShowBadge(false);
        nm.createNotificationChannel(c1);
        // yeni sipariş — yüksek önem: sesli + titreşimli açılır
        NotificationChannel c2 = new NotificationChannel(KANAL_SIPARIS, "Yeni sipariş", NotificationManager.IMPORTANCE_HIGH);
        c2.setDescription("Trendyol / Yemeksepeti / Migros / GetirTrend'den yeni sipariş gelince");
        c2.enableVibration(true);
        // Android's pattern format: wait 0 ms, then alternate vibrating and pausing, here 600 on,
        // 250 off, 600 on, 250 off, 900 on.
        c2.setVibrationPattern(new long[]{0, 600, 250, 600, 250, 900});
        c2.enableLights(true); c2.setLightColor(Color.rgb(0xB0, 0x80, 0x12));
        c2.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // alarm sesi; yoksa varsayılan bildirim sesi
        Uri ses = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (ses == null) ses = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        c2.setSound(ses, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        nm.createNotificationChannel(c2);
    }
}
