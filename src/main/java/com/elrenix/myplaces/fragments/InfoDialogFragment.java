package com.elrenix.myplaces.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.elrenix.myplaces.R;

//general information dialog
public class InfoDialogFragment extends DialogFragment {
    //text to show
    private final String txt;

    public InfoDialogFragment(String txt) {
        this.txt = txt;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        //title for all messages will be app name
        builder.setTitle(R.string.app_name);
        //text
        builder.setMessage(txt);
        //OK - just exit
        builder.setPositiveButton(getResources().getString(R.string.ok), (dialog, id) -> dialog.dismiss());
        //create dialog
        return builder.create();
    }
}
