package com.downloader.sharedmusic.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings: the OAuth token pair sent to the server (empty until set) and whether
 * the storage tutorial is still shown before a download.
 */
public class SmartPreferences {
    private final SharedPreferences preferences;

    public SmartPreferences(Context context) {
        preferences = context.getSharedPreferences("smartpreferences", Context.MODE_PRIVATE);
    }

    public String get_oauth_token() {
        return preferences.getString("oauth_token", "");
    }

    public String get_oauth_token_secret() {
        return preferences.getString("oauth_token_secret", "");
    }

    /**
     * @return true until the user ticks "don't show" in the storage tutorial
     */
    public boolean getSAFtutorial() {
        return preferences.getBoolean("saf_tutorial", true);
    }

    public void updateSAFtutorial(boolean show) {
        preferences.edit().putBoolean("saf_tutorial", show).apply();
    }
}
