/*
 * Builds a GET URL from search_url, the encoded query, an offset of ten per page and an optional
 * sort parameter. It fetches that URL off the main thread through SmartConnection.fetchJson.
 * onConnect runs before the fetch and onResult after it.
 */
package com.downloader.sharedmusic.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.downloader.sharedmusic.R;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Gets one page of 10 results for a query from the search endpoint (the search_url setting) and
 * hands the JSON answer (or null) to onResult on the main thread.
 */
public class GoogleConnect extends AsyncTask<Void, Void, JSONObject> {
    private final String searchUrl, query, sortType;
    private final int page;
    private final OnConnectResponse onConnectResponse;

    public GoogleConnect(Context context, String query, int page, String sortType, GlobalUtils globalUtils, OnConnectResponse onConnectResponse) {
        // search_url is read once, when the task is constructed.
        this.searchUrl = context.getString(R.string.search_url);
        this.query = query;
        this.page = page;
        this.sortType = sortType;
        this.onConnectResponse = onConnectResponse;
    }

    @Override
    protected void onPreExecute() {
        onConnectResponse.onConnect();
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        try {
            // The offset is page times ten: page 0 gives start=0 and page 2 gives start=20.
            // URLEncoder turns "love song" into "love+song".
            String url = searchUrl + "?q=" + URLEncoder.encode(query, "UTF-8") + "&start=" + (page * 10);
            // A null or empty sortType adds no sort parameter.
            if(sortType != null && !sortType.isEmpty()){
                url += "&sort=" + URLEncoder.encode(sortType, "UTF-8");
            }
            // No body means a GET, with no extra headers; fetchJson returns null for a non-200
            // response or unparsable JSON.
            return SmartConnection.fetchJson(url, null);
        }
        catch (Exception e){
            // An encoding failure also reaches onResult as null.
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        onConnectResponse.onResult(jsonObject);
    }

    public interface OnConnectResponse {
        void onConnect();

        void onResult(JSONObject jsonObject);
    }
}
