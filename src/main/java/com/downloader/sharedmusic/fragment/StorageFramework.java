/*
 * Shows a dialog without a title bar that holds a storage-access tutorial, a "don't show" checkbox
 * and a Continue button. Ticking the checkbox stores false through updateSAFtutorial, and clearing
 * it stores true. Continue closes the dialog and then calls the ContinueListener. That listener
 * must be set through onContinues before the button is tapped.
 */
package com.downloader.sharedmusic.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

import com.downloader.sharedmusic.R;
import com.downloader.sharedmusic.utils.SmartPreferences;

public class StorageFramework extends DialogFragment {
    private ContinueListener continueListener;
    public void onContinues(ContinueListener continueListener){
        this.continueListener = continueListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature has to be requested before the dialog's content is set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.storageframework, container);
        final SmartPreferences smartPreferences = new SmartPreferences(getActivity());
        Button buttonContinue = view.findViewById(R.id.buttonContinue);
        final CheckBox dontshow = view.findViewById(R.id.dontshow);
        dontshow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click writes the checkbox's new state to the preference at once, so the
                // last state before Continue is the one kept.
                if(dontshow.isChecked()){
                    smartPreferences.updateSAFtutorial(false);
                }
                else{
                    smartPreferences.updateSAFtutorial(true);
                }
            }
        });
        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before the listener runs, so whatever the listener opens
                // appears without this dialog on top.
                dismiss();
                continueListener.onContinues();
            }
        });
        return view;
    }

    public interface ContinueListener {
        void onContinues();
    }
}
