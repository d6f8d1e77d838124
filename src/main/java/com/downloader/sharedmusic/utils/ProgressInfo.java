/*
 * Wraps one non-cancellable ProgressDialog that the screen shows and hides around its requests.
 */
package com.downloader.sharedmusic.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * One progress dialog per screen: setMsg() sets its text, showing() shows it, diss() dismisses it.
 */
public class ProgressInfo {
    private final Context context;
    private final ProgressDialog progressDialog;

    public ProgressInfo(Context context) {
        this.context = context;
        progressDialog = new ProgressDialog(context);
        // Not cancellable, so the user cannot close it; only diss() closes it.
        progressDialog.setCancelable(false);
    }

    public void setMsg(String msg) {
        progressDialog.setMessage(msg);
    }

    public void showing() {
        // Assumes context is an Activity; it is not shown while that activity is finishing or when
        // it is already up.
        if(!progressDialog.isShowing() && !((Activity) context).isFinishing()){
            progressDialog.show();
        }
    }

    public void diss() {
        // Dismisses only when showing, so repeated or early calls do nothing.
        if(progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }
}
