package com.elrenix.myplaces.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.elrenix.myplaces.R;

//general information dialog
public class InfoDialogFragment extends DialogFragment {
    // The fragment manager re-creates a showing dialog through this constructor, e.g. after a
    // rotation, and the text comes back from the arguments.
    public InfoDialogFragment() {
    }

    public InfoDialogFragment(String txt) {
        Bundle arguments = new Bundle();
        //text to show
        arguments.putString("txt", txt);
        setArguments(arguments);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        //title for all messages will be app name
        builder.setTitle(R.string.app_name);
        //text
        builder.setMessage(requireArguments().getString("txt"));
        //OK - just exit
        builder.setPositiveButton(getResources().getString(R.string.ok), (dialog, id) -> dialog.dismiss());
        //create dialog
        return builder.create();
    }
}
