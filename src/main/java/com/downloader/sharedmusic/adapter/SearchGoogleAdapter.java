/*
 * Shows web search results in a RecyclerView, one string map per row, mixed with banner-ad rows
 * that share the same layout. insertItem appends results, ignores IDs it has already seen and adds
 * an ad row after every tenth row, marking it with the "dataType" key. onBindViewHolder shows
 * either the banner or the result's title, URL and thumbnail, choosing a disc icon for audio
 * results and an unknown-file icon otherwise. A click on a result passes its URL to ValidationUrl.
 */
package com.downloader.sharedmusic.adapter;

import android.app.Activity;
import android.content.Context;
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
import com.downloader.sharedmusic.utils.Facebook;
import com.downloader.sharedmusic.utils.ImageVector;
import com.downloader.sharedmusic.utils.SmartPreferences;
import com.downloader.sharedmusic.utils.ValidationUrl;
import com.facebook.ads.AdSize;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class SearchGoogleAdapter extends RecyclerView.Adapter<SearchGoogleAdapter.ViewHolder> {
    private final Context context;
    private final Activity activity;
    private ArrayList<HashMap<String, String>> listitems;
    private final Resources res;
    private final Facebook facebook;
    private final SmartPreferences smartPreferences;
    /**
     * IDs accepted by insertItem, checked to skip duplicates; ad rows are not recorded here.
     */
    private final ArrayList<String> listFile;

    /**
     * Constructor Class SearchGoogle Adapter
     *
     * @param context          Application Context
     * @param listitems        ArrayList HashMap List Items Data
     * @param facebook         class Facebook
     * @param smartPreferences class Smart Preferences
     * @param res              Application Resources
     */
    public SearchGoogleAdapter(
            Context context,
            ArrayList<HashMap<String, String>> listitems,
            Facebook facebook,
            SmartPreferences smartPreferences,
            Resources res) {
        this.context = context;
        this.facebook = facebook;
        this.listitems = listitems;
        this.res = res;
        this.smartPreferences = smartPreferences;
        // The context must be an Activity, or this cast throws ClassCastException at construction.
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
        // Ad rows are found by "dataType", not the "content" key the 4shared adapter uses; a
        // missing key counts as a result row because StringUtils.equals accepts null.
        if (StringUtils.equals(map.get("dataType"), "adcontent")) {
            holder.filecontent.setVisibility(View.GONE);
            holder.fbads.setVisibility(View.VISIBLE);
            facebook.setBanner(holder.fbads, AdSize.BANNER_HEIGHT_50);
        } else {
            // Visibility is set in both branches because recycled holders may have shown the other
            // row kind.
            holder.filecontent.setVisibility(View.VISIBLE);
            holder.fbads.setVisibility(View.GONE);

            final String titleNoFormatting = map.get("titleNoFormatting");
            final String unescapedUrl = map.get("unescapedUrl");
            final String filetype = map.get("filetype");
            final String thumbnail = map.get("thumb");

            // A missing title or URL arrives as null, which leaves the text view empty instead of
            // failing.
            holder.name.setText(titleNoFormatting);
            holder.info.setText(unescapedUrl);

            Drawable icon;
            // Only the exact value "file_audio" selects the disc icon; a null, empty or any other
            // file type gets the unknown-file icon.
            if (filetype != null && !filetype.isEmpty()) {
                if (StringUtils.equals(filetype, "file_audio")) {
                    icon = new ImageVector().getDrawable(context, res, R.drawable.compact_disc);
                } else {
                    icon = new ImageVector().getDrawable(context, res, R.drawable.ic_file_unknow);
                }
            } else {
                icon = new ImageVector().getDrawable(context, res, R.drawable.ic_file_unknow);
            }
            // The thumbnail is checked for null and empty, so results without one just show the
            // chosen icon, which also serves as Glide's placeholder.
            if (thumbnail != null && !thumbnail.isEmpty()) {
                Glide
                        .with(context)
                        .load(thumbnail)
                        .centerCrop()
                        .override(54, 54)
                        .placeholder(icon)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.thumb);
            } else {
                holder.thumb.setImageDrawable(icon);
            }

            // The URL is captured when the row is bound; each click builds a new ValidationUrl,
            // adds that URL and calls isValid, leaving any further action to that class.
            holder.filecontent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ValidationUrl validationUrl = new ValidationUrl(context);
                    validationUrl.addUrl(unescapedUrl);
                    validationUrl.isValid();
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
        // A null or empty ID, or one already in listFile, leaves the list unchanged and sends no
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
                    admap.put("dataType", "adcontent");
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

            // Each ID must exist in adapter_search_file, the layout inflated for every row.
            this.filecontent = itemView.findViewById(R.id.filecontent);
            this.thumb = itemView.findViewById(R.id.thumb);
            this.name = itemView.findViewById(R.id.name);
            this.info = itemView.findViewById(R.id.info);
            this.fbads = itemView.findViewById(R.id.fbads);
        }
    }
}
