/*
 * Application singleton that keeps the login session in the private "AppPreference" preferences,
 * storing each string AES-encrypted and decrypting it on read. It also tracks registered
 * activities by simple class name and lazily builds one analytics tracker. instance and
 * preferences are set only in onCreate, so every session getter and setter needs onCreate to have
 * run. Any crypto exception is printed and becomes an empty string.
 */
package com.valdanex.EHealthpay.main.presenter;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.valdanex.EHealthpay.R;
import com.valdanex.EHealthpay.main.view.MainActivity;
import com.valdanex.EHealthpay.utils.AesCrypto;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class MainApplication extends Application {
    public static MainApplication instance;
    private SharedPreferences preferences;
    /**
     * One entry per simple class name; registering a second instance of a class replaces the
     * first.
     */
    private HashMap<String, Activity> activities = new HashMap<>();
    private Tracker tracker;

    /* Custom Methods */

    public void registerActivity(Activity activity) {
        String clza = activity.getLocalClassName();
        // Example: "home.HomeActivity" becomes "HomeActivity"; with no dot, lastIndexOf gives -1,
        // so the whole name is kept.
        clza = clza.substring(clza.lastIndexOf(".") + 1);
        activities.put(clza, activity);
    }

    /**
     * Writes encrypted empty strings rather than removing keys; IS_SIGN_IN and IS_SECURE_VERSION
     * keep their values.
     */
    public void clearSession() {
        setWebViewCookies("");
        setLoginCookies("");
        setUid("");
        setAccount("");
    }

    public void finishAllActivities() {
        // Finishes each registered activity; the map keeps its entries afterwards.
        for (String activity : activities.keySet()) {
            Activity act = activities.get(activity);
            act.finish();
        }
    }

    public String decrypt(String input) {
        String decrypted = "";
        try {
            decrypted = AesCrypto.decrypt(input);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decrypted;
    }

    public String encrypt(String raw) {
        String encrypted = "";
        try {
            encrypted = AesCrypto.encrypt(raw);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encrypted;
    }

    /**
     * Reads each value and writes it straight back, which re-encrypts it; a value that fails to
     * decrypt is saved back as the encryption of an empty string.
     */
    public void loadSession() {
        setLoginCookies(getLoginCookies());
        setWebViewCookies(getWebViewCookies());
        setUid(getUid());
        setAccount(getAccount());
    }

    public String getAccount() {
        return decrypt(preferences.getString("account", ""));
    }

    /**
     * 取得 Google Analytics
     *
     * @return 共用的 tracker
     */
    public synchronized Tracker getTracker() {
        // Because the method is synchronized, concurrent first calls share one tracker instead of
        // building two.
        if (tracker == null) {
            //Google Analytic
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(R.xml.global_tracker);
        }
        return tracker;
    }

    public String getLoginCookies() {
        return decrypt(preferences.getString("LOGIN_COOKIES", ""));
    }

    public MainActivity getMainActivity() {
        // Null until an activity with that simple name registers.
        return (MainActivity) activities.get("MainActivity");
    }

    public String getUid() {
        return decrypt(preferences.getString("UID", ""));
    }

    public String getWebViewCookies() {
        return decrypt(preferences.getString("WEBVIEW_COOKIES", ""));
    }

    public boolean isSecureVersion() {
        return preferences.getBoolean("IS_SECURE_VERSION", false);
    }

    public boolean isSignedIn() {
        return preferences.getBoolean("IS_SIGN_IN", false);
    }

    public void setAccount(String account) {
        // commit writes synchronously on the calling thread; every setter here works the same way.
        preferences.edit().putString("account", encrypt(account)).commit();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity is created, so activities can read
        // instance in their own onCreate.
        instance = this;
        preferences = getSharedPreferences("AppPreference", Context.MODE_PRIVATE);
    }

    public void setSignedIn(boolean status) {
        preferences.edit().putBoolean("IS_SIGN_IN", status).commit();
    }

    public void setLoginCookies(String cookies) {
        preferences.edit().putString("LOGIN_COOKIES", encrypt(cookies)).commit();
    }

    public void setSecureVersion(boolean status) {
        preferences.edit().putBoolean("IS_SECURE_VERSION", status).commit();
    }

    public void setUid(String uid) {
        preferences.edit().putString("UID", encrypt(uid)).commit();
    }

    public void setWebViewCookies(String cookies) {
        preferences.edit().putString("WEBVIEW_COOKIES", encrypt(cookies)).commit();
    }
}
