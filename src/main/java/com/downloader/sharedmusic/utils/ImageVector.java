package com.downloader.sharedmusic.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;

/**
 * Loads vector drawables through the support library, so they work below API 21 too.
 */
public class ImageVector {

    public Drawable getDrawable(Context context, Resources res, int resId) {
        return VectorDrawableCompat.create(res, resId, context.getTheme());
    }
}
