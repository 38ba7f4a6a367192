/*
 * Shows the panel in a JavaScript-enabled WebView, asks SiparisServisi to start on creation, and
 * keeps SiparisServisi.ekranda true between onResume and onPause. An intent with the boolean extra
 * "guncelle", whether it arrives at creation or through onNewIntent, starts a background version
 * check; a newer version's url is then opened with ACTION_VIEW.
 */
package com.dravalia.clientrestoran;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

// Sipariş ekranı: panel web görünümünde açılır, giriş çerezi CookieManager'a düşer.
public class MainActivity extends Activity {

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient()); // bağlantılar görünümde açılsın
        CookieManager.getInstance().setAcceptCookie(true);
        setContentView(web);
        web.loadUrl(SiparisServisi.PANEL);
        SiparisServisi.baslat(this);
        // The intent is checked here and again in onNewIntent, so the update flag is seen whether
        // the activity is created or reused.
        guncelle(getIntent());
    }

    @Override protected void onNewIntent(Intent i) { super.onNewIntent(i); guncelle(i); }

    @Override protected void onResume() { super.onResume(); SiparisServisi.ekranda = true; }

    @Override protected void onPause() { SiparisServisi.ekranda = false; super.onPause(); }

    // Güncelleme bildiriminden gelindiyse yeni sürümün adresi kurulum için açılır.
    private void guncelle(Intent i) {
        if (i == null || !i.getBooleanExtra("guncelle", false)) return;
        new Thread(new Runnable() { @Override public void run() {
            // Runs on a worker thread because yeniSurum makes a blocking network call, which
            // Android rejects on the main thread; it can wait up to the connect and read timeouts.
            final JSONObject sr = Guncelleme.yeniSurum(MainActivity.this);
            // A null result, meaning not newer or failed, opens nothing; otherwise startActivity
            // is posted back to the UI thread.
            if (sr != null) runOnUiThread(new Runnable() { @Override public void run() {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sr.optString("url"))));
            } });
        } }).start();
    }
}
