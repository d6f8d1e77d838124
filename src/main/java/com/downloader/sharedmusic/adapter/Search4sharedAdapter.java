/*
 * Feeds a RecyclerView with file search results, each held as a map of strings, plus banner-ad
 * rows that use the same row layout. A caller adds results one at a time through insertItem, which
 * appends the map to the shared list, skips file IDs it has already seen and adds an ad row after
 * every tenth row. onBindViewHolder reads each map: ad rows show only the banner container, while
 * file rows show the name, a thumbnail loaded by Glide, a line with the local date, readable size
 * and hit count, and a click target that opens ViewFiles for that file ID.
 */
package com.downloader.sharedmusic.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.downloader.sharedmusic.R;
import com.downloader.sharedmusic.activity.ViewFiles;
import com.downloader.sharedmusic.utils.Facebook;
import com.downloader.sharedmusic.utils.GlobalUtils;
import com.downloader.sharedmusic.utils.ImageVector;
import com.downloader.sharedmusic.utils.SmartPreferences;
import com.facebook.ads.AdSize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Search4sharedAdapter extends RecyclerView.Adapter<Search4sharedAdapter.ViewHolder> {
    private final Context context;
    private final Activity activity;
    private final GlobalUtils globalUtils;
    private final Resources res;
    private final Facebook facebook;
    /**
     * IDs accepted by insertItem so far, used only to drop duplicates; ad rows carry no ID, so
     * they are never recorded here, and this list only grows.
     */
    private final ArrayList<String> listFile;
    /**
     * The caller's list itself is kept, not a copy, so rows added by insertItem also appear in the
     * caller's list.
     */
    private ArrayList<HashMap<String, String>> listitems;

    /**
     * Constructor Class Search4shared Adapter
     *
     * @param context          Application Context
     * @param listitems        ArrayList HashMap List Items Data
     * @param globalUtils      class GlobalUtils
     * @param res              Application Resources
     * @param facebook         class Facebook
     * @param smartPreferences class SmartPreferences
     */
    public Search4sharedAdapter(
            Context context,
            ArrayList<HashMap<String, String>> listitems,
            GlobalUtils globalUtils,
            Resources res,
            Facebook facebook,
            SmartPreferences smartPreferences) {
        this.context = context;
        this.globalUtils = globalUtils;
        this.res = res;
        this.listitems = listitems;
        this.facebook = facebook;
        // The context must be an Activity, or this cast throws ClassCastException when the adapter
        // is built; the click handler needs it to start ViewFiles and set the transition.
        this.activity = (Activity) context;
        this.listFile = new ArrayList<>();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_search_file, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final HashMap<String, String> map = listitems.get(position);
        final String content = map.get("content");
        // StringUtils.equals accepts null, so a map with no "content" key is bound as a file row.
        if (StringUtils.equals(content, "adcontent")) {
            // Both containers get their visibility set on every bind because a recycled holder may
            // last have shown the other kind of row.
            holder.filecontent.setVisibility(View.GONE);
            holder.fbads.setVisibility(View.VISIBLE);
            facebook.setBanner(holder.fbads, AdSize.BANNER_HEIGHT_50);
        } else {
            holder.filecontent.setVisibility(View.VISIBLE);
            holder.fbads.setVisibility(View.GONE);

            final String id = map.get("id");
            final String name = map.get("name");
            // Every file row needs "size" as a decimal long string; a missing or non-numeric value
            // makes Long.valueOf throw NumberFormatException during binding.
            final Long size = Long.valueOf(map.get("size"));
            final String modified = map.get("modified");
            final String thumbnailUrl = map.get("thumbnailUrl");
            String hits = map.get("hits");
            hits = (hits != null) ? hits : "0";

            holder.name.setText(name);
            Drawable icon = new ImageVector().getDrawable(context, res, R.drawable.compact_disc);
            // File rows must carry a non-null "thumbnailUrl"; an empty string means no thumbnail,
            // so the disc icon is set directly.
            if (!thumbnailUrl.isEmpty()) {
                // Glide crops the image to 54 by 54 pixels, shows the disc icon until loading
                // finishes, and caches both the fetched and the resized image on disk.
                Glide
                        .with(context)
                        .load(thumbnailUrl)
                        .centerCrop()
                        .override(54, 54)
                        .placeholder(icon)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.thumb);
            } else {
                holder.thumb.setImageDrawable(icon);
            }

            // "modified" is parsed by Joda in the device's default time zone and printed in that
            // same zone as day-month-year with a 24-hour time.
            final DateTimeZone timeZone = DateTimeZone.forTimeZone(TimeZone.getDefault());
            final DateTimeFormatter formatter = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss").withZone(timeZone);
            final DateTime datetime = new DateTime(modified, timeZone);
            final String dateoutput = formatter.print(datetime);
            final String filesize = globalUtils.readableFileSize(size);

            holder.name.setText(name);
            // The format resource takes three arguments in this order: formatted date, readable
            // file size, hit count.
            holder.info.setText(res.getString(R.string.search_4shared_fileinfo, dateoutput, filesize, hits));
            holder.filecontent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The ID is captured at bind time, so the click opens ViewFiles for the file
                    // this holder was last bound to, passed as the "fileid" extra.
                    Intent intent = new Intent(context, ViewFiles.class);
                    intent.putExtra("fileid", id);
                    activity.startActivity(intent);
                    // The transition override comes right after startActivity so that it applies
                    // to this launch.
                    activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return listitems.size();
    }

    /**
     * Insert File Item
     *
     * @param map    File Item Data
     * @param fileID File ID
     */
    public void insertItem(HashMap<String, String> map, String fileID) {
        // A null or empty ID, or an ID already in listFile, drops the item without any change or
        // notification.
        if (fileID != null && !fileID.isEmpty()) {
            if (!listFile.contains(fileID)) {
                int position = listitems.size();
                listitems.add(position, map);
                notifyItemInserted(position);
                listFile.add(fileID);

                // An ad row follows every tenth entry
                if (listitems.size() % 10 == 0) {
                    HashMap<String, String> admap = new HashMap<>();
                    admap.put("content", "adcontent");
                    position = listitems.size();
                    listitems.add(position, admap);
                    notifyItemInserted(position);
                }
            }
        }
    }

    /**
     * View Holder Data
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final RelativeLayout filecontent;
        private final ImageView thumb;
        private final TextView name;
        private final TextView info;
        private final LinearLayout fbads;

        /**
         * Constructor Class ViewHolder
         *
         * @param itemView View itemView
         */
        public ViewHolder(View itemView) {
            super(itemView);

            // These IDs must all exist in adapter_search_file, the layout inflated in
            // onCreateViewHolder.
            this.filecontent = itemView.findViewById(R.id.filecontent);
            this.thumb = itemView.findViewById(R.id.thumb);
            this.name = itemView.findViewById(R.id.name);
            this.info = itemView.findViewById(R.id.info);
            this.fbads = itemView.findViewById(R.id.fbads);
        }
    }
}
