package com.elrenix.myplaces.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.elrenix.myplaces.R;
import com.elrenix.myplaces.utils.OkCallback;

//general yes/no dialog
public class YesNoDialogFragment extends DialogFragment {
    //action on OK
    private final OkCallback onOk;
    //text to show
    private final String txt;

    public YesNoDialogFragment(OkCallback onOk, String txt) {
        this.onOk = onOk;
        this.txt = txt;
    }

    // The fragment manager re-creates a showing dialog through this constructor, e.g. after a
    // rotation; the callback can't be restored, so that dialog closes at once.
    public YesNoDialogFragment() {
        this(null, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (onOk == null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        //title for all messages will be app name
        builder.setTitle(R.string.app_name);
        //text
        builder.setMessage(txt);
        //No - just exit
        builder.setNegativeButton(getResources().getString(R.string.no), (dialog, id) -> {
            dialog.dismiss();
        });
        //Yes - call okCallback
        builder.setPositiveButton(getResources().getString(R.string.yes), (dialog, id) -> {
            // The callback runs before dismissing, so the dialog is still showing while it runs;
            // if it throws, dismiss is skipped.
            onOk.Invoke();
            dialog.dismiss();
        });
        //create dialog
        return builder.create();
    }
}
