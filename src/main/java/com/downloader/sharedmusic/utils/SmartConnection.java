package com.downloader.sharedmusic.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.downloader.sharedmusic.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Posts a JSON request to the app's server (the server_url setting) in the background and hands
 * its JSON answer, or null on any failure, to onConnectionFinish on the main thread.
 */
public class SmartConnection extends AsyncTask<Void, Void, JSONObject> {
    private final String serverUrl, json;
    private final SmartResponse smartResponse;

    public SmartConnection(Context context, String json, SmartResponse smartResponse) {
        this.serverUrl = context.getString(R.string.server_url);
        this.json = json;
        this.smartResponse = smartResponse;
    }

    @Override
    protected void onPreExecute() {
        smartResponse.onConnectionStart();
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        return fetchJson(serverUrl, json);
    }

    @Override
    protected void onPostExecute(JSONObject smartContent) {
        smartResponse.onConnectionFinish(smartContent);
    }

    /**
     * Sends one request: a POST of body when it isn't null, else a GET.
     *
     * @param headers request headers as name, value pairs
     * @return the JSON answer of a 200 response, or null on any failure
     */
    static JSONObject fetchJson(String url, String body, String... headers) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            for(int i = 0; i + 1 < headers.length; i += 2){
                connection.setRequestProperty(headers[i], headers[i + 1]);
            }
            if(body != null){
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream output = connection.getOutputStream();
                output.write(body.getBytes("UTF-8"));
                output.close();
            }
            if(connection.getResponseCode() != HttpURLConnection.HTTP_OK){
                return null;
            }
            InputStream input = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for(int read; (read = input.read(buffer)) != -1; ){
                answer.write(buffer, 0, read);
            }
            input.close();
            return new JSONObject(answer.toString("UTF-8"));
        }
        catch (Exception e){
            return null;
        }
        finally {
            if(connection != null){
                connection.disconnect();
            }
        }
    }

    public interface SmartResponse {
        void onConnectionStart();

        void onConnectionFinish(JSONObject smartContent);
    }
}
