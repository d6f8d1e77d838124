/*
 * Shows one file and saves it on request. onCreate wires the button and starts getDataServer with
 * the file id. The server's answer feeds get4shared, whose result fills fileName, mimeType and
 * downloadUrl and only then makes the download button visible. Pressing the button leads through
 * download and createDocument to the system save picker, and onActivityResult hands the chosen Uri
 * to saveFile. A failure in either request ends in setError, which closes the shared progress
 * dialog and prints the failing step.
 */
package com.downloader.sharedmusic.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.downloader.sharedmusic.R;
import com.downloader.sharedmusic.fragment.StorageFramework;
import com.downloader.sharedmusic.utils.GlobalUtils;
import com.downloader.sharedmusic.utils.ProgressInfo;
import com.downloader.sharedmusic.utils.Smart4shared;
import com.downloader.sharedmusic.utils.SmartConnection;
import com.downloader.sharedmusic.utils.SmartPreferences;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the file of the extra "fileid" and saves it where the user chooses. Like Search4shared it
 * takes two requests: the app's server issues apiurl, oauth and xclient, then 4shared answers.
 */
public class ViewFiles extends AppCompatActivity {
    /**
     * Request code that onActivityResult matches to recognise the save picker's answer.
     */
    private static final int CREATE_DOCUMENT = 1;
    private TextView name, info;
    private Button buttonDownload;
    /**
     * One dialog is shared by both requests. The server request shows it, and the 4shared request
     * shows it again with a new message. It is dismissed only by get4shared's answer or by
     * setError, so it stays up between the two requests.
     */
    private ProgressInfo progressInfo;
    private SmartPreferences smartPreferences;
    /**
     * Set from the 4shared answer and null before it; createDocument and saveFile read them.
     */
    private String fileName, mimeType, downloadUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_files);
        name = findViewById(R.id.name);
        info = findViewById(R.id.info);
        buttonDownload = findViewById(R.id.buttonDownload);
        progressInfo = new ProgressInfo(this);
        smartPreferences = new SmartPreferences(this);
        buttonDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                download();
            }
        });
        getDataServer(getIntent().getStringExtra("fileid"));
    }

    private void getDataServer(String fileid){
        try {
            JSONObject json = new JSONObject();
            json.put("action", "getFile");
            json.put("fileid", fileid);
            // The stored token pair, sent as empty strings when none has been saved.
            json.put("oauth_token", smartPreferences.get_oauth_token());
            json.put("oauth_token_secret", smartPreferences.get_oauth_token_secret());
            new SmartConnection(this, json.toString(), new SmartConnection.SmartResponse() {
                @Override
                public void onConnectionStart() {
                    progressInfo.setMsg(getString(R.string.getdatafromserver));
                    progressInfo.showing();
                }

                @Override
                public void onConnectionFinish(JSONObject smartContent) {
                    // A missing "error" flag counts as an error because of the default true. All
                    // three of apiurl, oauth and xclient must be non-empty, and a null answer
                    // means the request itself failed.
                    if(smartContent == null || smartContent.optBoolean("error", true)
                            || smartContent.optString("apiurl").isEmpty() || smartContent.optString("oauth").isEmpty()
                            || smartContent.optString("xclient").isEmpty()){
                        setError("getDataServer smartContent");
                        return;
                    }
                    // get4shared takes xclient first and passes the values to Smart4shared in the
                    // order apiurl, oauth, xclient, so these arguments must keep this order.
                    get4shared(smartContent.optString("xclient"), smartContent.optString("apiurl"), smartContent.optString("oauth"));
                }
            }).execute();
        }
        catch (JSONException e){
            setError("getDataServer " + e.getMessage());
        }
    }

    private void get4shared(String xclient, String apiurl, String oauth){
        new Smart4shared(this, apiurl, oauth, xclient, new Smart4shared.ApiResponse() {
            @Override
            public void onApiStart() {
                progressInfo.setMsg(getString(R.string.getdatafrom4shared));
                progressInfo.showing();
            }

            @Override
            public void onApiFinish(JSONObject file) {
                // Dismissed before parsing so the dialog closes on success and on every failure
                // path.
                progressInfo.diss();
                if(file == null){
                    setError("get4shared jsonData null");
                    return;
                }
                try {
                    fileName = file.getString("name");
                    // mimeType falls back to a generic binary type, so the save intent always has
                    // a type. name, downloadUrl, modified, size and downloads are required, and a
                    // missing one throws into setError.
                    mimeType = file.optString("mimeType", "application/octet-stream");
                    downloadUrl = file.getString("downloadUrl");
                    // Joda parses the "modified" string into a DateTime and prints it with this
                    // pattern, for example "05-03-2025 14:07:09", in the device's default time
                    // zone.
                    String date = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss").print(new DateTime(file.getString("modified")));
                    // The byte count is made readable, e.g. 3565158 bytes is 3565158 / 1048576 ≈
                    // 3.4, giving "3.4 MB".
                    String size = new GlobalUtils(ViewFiles.this).readableFileSize(file.getLong("size"));
                    name.setText(fileName);
                    info.setText(getString(R.string.search_4shared_fileinfo, date, size, file.getString("downloads")));
                    buttonDownload.setVisibility(View.VISIBLE);
                }
                catch (JSONException e){
                    setError("get4shared " + e.getMessage());
                }
            }
        }).execute();
    }

    /**
     * Every failure path goes through here; msg names the step, such as "get4shared" followed by
     * the exception message.
     */
    private void setError(String msg){
        progressInfo.diss();
        info.setText(getString(R.string.general_error, msg));
    }

    /**
     * Shows the storage tutorial first while its flag is set; either way ends in the save dialog.
     */
    private void download(){
        // The flag is true by default in SmartPreferences, so the tutorial shows until it is
        // turned off.
        if(smartPreferences.getSAFtutorial()){
            StorageFramework storageFramework = new StorageFramework();
            // The listener makes createDocument the continuation, so both branches end at the same
            // save dialog.
            storageFramework.onContinues(new StorageFramework.ContinueListener() {
                @Override
                public void onContinues() {
                    createDocument();
                }
            });
            storageFramework.show(getFragmentManager(), "storageframework");
        }
        else {
            createDocument();
        }
    }

    private void createDocument(){
        // ACTION_CREATE_DOCUMENT opens the system picker. CATEGORY_OPENABLE asks for a document
        // that can be opened as a stream, which saveFile needs for openOutputStream. EXTRA_TITLE
        // suggests fileName as the name.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        startActivityForResult(intent, CREATE_DOCUMENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a result without a Uri does nothing, so no toast is shown.
        if(requestCode == CREATE_DOCUMENT && resultCode == RESULT_OK && data != null && data.getData() != null){
            saveFile(data.getData());
        }
    }

    /**
     * Downloads the file's bytes into the chosen document in the background, then says how it went.
     */
    private void saveFile(final Uri document){
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // try-with-resources closes both streams whether the copy succeeds or throws; any
                // exception, including a network or document error, becomes false.
                try (InputStream input = new URL(downloadUrl).openStream();
                     OutputStream output = getContentResolver().openOutputStream(document)) {
                    // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                    byte[] buffer = new byte[8192];
                    for(int read; (read = input.read(buffer)) != -1; ){
                        output.write(buffer, 0, read);
                    }
                    return true;
                }
                catch (Exception e){
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean saved) {
                // Runs on the main thread after the copy and reports only success or failure.
                Toast.makeText(ViewFiles.this, saved ? R.string.download_saved : R.string.download_failed, Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }
}
