package com.downloader.sharedmusic.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.downloader.sharedmusic.R;
import com.downloader.sharedmusic.activity.ViewFiles;

import java.util.List;

/**
 * Opens a search result's link: a 4shared file link (/KIND/ID/NAME.html) opens its file in
 * ViewFiles; any other link only shows that it can't be opened.
 */
public class ValidationUrl {
    private final Context context;
    private String url;

    public ValidationUrl(Context context) {
        this.context = context;
    }

    public void addUrl(String url) {
        this.url = url;
    }

    public boolean isValid() {
        Uri uri = Uri.parse(url);
        List<String> segments = uri.getPathSegments();
        if(uri.getHost() != null && uri.getHost().endsWith("4shared.com") && segments.size() == 3){
            Intent intent = new Intent(context, ViewFiles.class);
            intent.putExtra("fileid", segments.get(1));
            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
            return true;
        }
        Toast.makeText(context, R.string.url_invalid, Toast.LENGTH_SHORT).show();
        return false;
    }
}
