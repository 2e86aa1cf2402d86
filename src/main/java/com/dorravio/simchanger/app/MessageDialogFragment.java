/*
 * Builds an AlertDialog in the app's dialog style from a message resource fixed by the subclass
 * constructor. onCreateDialog asks getMessage for the text, wires OK to onOk and, only when
 * cancelButton is true, Cancel to onCancelButton; subclasses change behavior only by overriding
 * these hooks, usually to call back into the host activity.
 */
package com.dorravio.simchanger.app;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.dorravio.simchanger.R;

/**
 * A message with OK, and with Cancel when the subclass asks for it. Subclasses name the message
 * and override the hooks for what the buttons do; by default a button only dismisses.
 */
abstract class MessageDialogFragment extends DialogFragment {
    private final int messageId;
    private final boolean cancelButton;

    /**
     * Package-private: only the subclasses here call it, each from a public no-argument
     * constructor, which the framework also uses when it recreates the dialog.
     */
    MessageDialogFragment(int messageId, boolean cancelButton) {
        this.messageId = messageId;
        this.cancelButton = cancelButton;
    }

    /**
     * The text shown: the message resource unless a subclass builds its own.
     */
    protected CharSequence getMessage() {
        return getString(messageId);
    }

    protected void onOk() {
    }

    protected void onCancelButton() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
        // getMessage runs once per dialog creation, so an override that reads arguments sees them
        // as they were set before show.
        builder.setMessage(getMessage());
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onOk();
            }
        });
        if (cancelButton) {
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onCancelButton();
                }
            });
        }
        return builder.create();
    }
}
