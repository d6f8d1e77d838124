package com.downloader.sharedmusic.utils;

import android.content.Context;
import android.widget.LinearLayout;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

/**
 * Banner ads of the Facebook Audience Network.
 */
public class Facebook {
    private static final String BANNER_PLACEMENT_ID = "sharedmusic_banner";
    private final Context context;

    public Facebook(Context context) {
        this.context = context;
    }

    /**
     * Puts a banner into the row, in place of whatever it held, and loads it.
     */
    public void setBanner(LinearLayout layout, AdSize adSize) {
        AdView adView = new AdView(context, BANNER_PLACEMENT_ID, adSize);
        layout.removeAllViews();
        layout.addView(adView);
        adView.loadAd();
    }
}
