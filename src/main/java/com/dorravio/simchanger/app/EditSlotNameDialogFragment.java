/*
 * A text-entry dialog: newInstance stores the title in the arguments, the caller hands in the
 * EditText and both button listeners, then shows it. onCreateDialog reads those fields once, so
 * the setters must run before show, and after the framework recreates the fragment only the title
 * remains.
 */
package com.dorravio.simchanger.app;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.dorravio.simchanger.R;

/**
 * Edits a slot name in the EditText given by the caller, which reads the text in its OK listener.
 * The listeners and the EditText are set before the dialog is shown.
 */
public class EditSlotNameDialogFragment extends DialogFragment {
    private static final String TITLE_KEY = "TITLE";

    /**
     * A null listener still lets its button dismiss the dialog, with no other effect.
     */
    private DialogInterface.OnClickListener okListener = null;
    private DialogInterface.OnClickListener cancelListener = null;
    /**
     * Placed as the dialog's content view; a view can have only one parent, so each dialog needs
     * an EditText not already attached elsewhere.
     */
    private EditText editText = null;

    public static EditSlotNameDialogFragment newInstance(String title) {
        EditSlotNameDialogFragment fragment = new EditSlotNameDialogFragment();
        Bundle args = new Bundle();
        args.putString(TITLE_KEY, title);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnOkClickListener(DialogInterface.OnClickListener listener) {
        okListener = listener;
    }

    public void setOnCancelClickListener(DialogInterface.OnClickListener listener) {
        cancelListener = listener;
    }

    public void setEditText(EditText editText) {
        this.editText = editText;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
        builder.setTitle(getArguments().getString(TITLE_KEY));
        builder.setView(editText);
        builder.setPositiveButton(android.R.string.ok, okListener);
        builder.setNegativeButton(android.R.string.cancel, cancelListener);
        return builder.create();
    }
}
