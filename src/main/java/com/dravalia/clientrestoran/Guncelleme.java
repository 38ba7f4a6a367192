/*
 * Asks the panel's api/surum endpoint for the offered app version and returns that JSON only when
 * its versionCode is above the installed package's versionCode. Any non-200 status, network or
 * parse failure, or package lookup failure returns null.
 */
package com.dravalia.clientrestoran;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

// Panelin sunduğu uygulama sürümünü sorar; kurulu olandan yeniyse döner, değilse null.
class Guncelleme {
    static JSONObject yeniSurum(Context c) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(SiparisServisi.PANEL + "api/surum").openConnection();
            con.setConnectTimeout(15000); con.setReadTimeout(25000);
            if (con.getResponseCode() != 200) return null;
            // The "\\A" delimiter makes the Scanner return the whole body as one token; an empty
            // body throws, and the catch below turns that into null.
            JSONObject sr = new JSONObject(new Scanner(con.getInputStream(), "UTF-8").useDelimiter("\\A").next());
            // Yalnızca kurulu sürümden büyük versionCode yeni sayılır.
            int kurulu = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
            // A missing versionCode reads as 0 through optInt. For example, a panel value of 5
            // against an installed 1 returns sr.
            return sr.optInt("versionCode") > kurulu ? sr : null;
        } catch (Exception e) { return null;
        } finally { if (con != null) con.disconnect(); }
    }
}
