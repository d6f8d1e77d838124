package com.downloader.sharedmusic.utils;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

/**
 * Queries the 4shared API at the apiurl the app's server issued, signed with the oauth and xclient
 * it issued with it, and hands the JSON answer (or null) to onApiFinish on the main thread.
 */
public class Smart4shared extends AsyncTask<Void, Void, JSONObject> {
    private final String apiurl, oauth, xclient;
    private final ApiResponse apiResponse;

    public Smart4shared(Context context, String apiurl, String oauth, String xclient, ApiResponse apiResponse) {
        this.apiurl = apiurl;
        this.oauth = oauth;
        this.xclient = xclient;
        this.apiResponse = apiResponse;
    }

    @Override
    protected void onPreExecute() {
        apiResponse.onApiStart();
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        return SmartConnection.fetchJson(apiurl, null, "Authorization", oauth, "X-Client", xclient);
    }

    @Override
    protected void onPostExecute(JSONObject jsonData) {
        apiResponse.onApiFinish(jsonData);
    }

    public interface ApiResponse {
        void onApiStart();

        void onApiFinish(JSONObject jsonData);
    }
}
