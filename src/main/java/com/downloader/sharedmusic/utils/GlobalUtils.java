package com.downloader.sharedmusic.utils;

import android.content.Context;
import android.net.Uri;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Formatting helpers shared by the search tabs.
 */
public class GlobalUtils {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};
    private static final List<String> AUDIO = Arrays.asList("mp3", "m4a", "aac", "ogg", "wav", "flac", "wma");
    private static final List<String> IMAGE = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");

    public GlobalUtils(Context context) {
    }

    /**
     * @param size bytes
     * @return the size in the largest unit that keeps it at 1 or more, e.g. "3.4 MB"
     */
    public String readableFileSize(long size) {
        if(size <= 0){
            return "0 B";
        }
        int unit = Math.min((int) (Math.log10(size) / Math.log10(1024)), UNITS.length - 1);
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, unit)) + " " + UNITS[unit];
    }

    /**
     * Names the kind of file a link points at: a 4shared link names it in its path (/mp3/…,
     * /photo/…), any other link by its extension.
     *
     * @return "file_audio", "file_image" or "file_unknown"
     */
    public String FileType(String url) {
        Uri uri = Uri.parse(url);
        List<String> segments = uri.getPathSegments();
        String host = uri.getHost();
        if(host != null && host.toLowerCase(Locale.US).endsWith("4shared.com") && segments.size() > 1){
            String kind = segments.get(0).toLowerCase(Locale.US);
            if(AUDIO.contains(kind)){
                return "file_audio";
            }
            if(kind.equals("photo")){
                return "file_image";
            }
            return "file_unknown";
        }
        String path = uri.getPath() != null ? uri.getPath() : "";
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        if(AUDIO.contains(extension)){
            return "file_audio";
        }
        if(IMAGE.contains(extension)){
            return "file_image";
        }
        return "file_unknown";
    }
}
