/*
 * Asks the user to confirm connecting or disconnecting bridging for a slot. On OK it calls
 * startBridging or cancelBridging on the host PsimProxyTopActivity; Cancel only closes the dialog.
 */
package com.dorravio.simchanger.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.dorravio.simchanger.R;

public class BridgeConfirmDialogFragment extends DialogFragment {
    public static final String SLOT_NUM_KEY = "SLOT_NUM";
    public static final String START_BRIDGE_KEY = "START_BRIDGE";

    /**
     * The returned Bundle is empty, so callers put SLOT_NUM_KEY and START_BRIDGE_KEY into
     * getArguments() before showing the dialog. Without them the slot text is null and
     * START_BRIDGE reads false, which gives the disconnect message.
     */
    public static BridgeConfirmDialogFragment newInstance() {
        BridgeConfirmDialogFragment fragment = new BridgeConfirmDialogFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        // Without a host activity, the base class's default dialog is returned.
        if (activity == null) {
            return super.onCreateDialog(savedInstanceState);
        }

        final Bundle args = getArguments();
        final String slotNum       = args.getString(SLOT_NUM_KEY);
        final boolean startBridge = args.getBoolean(START_BRIDGE_KEY);

        String message;

        if (startBridge) {
            // slotNum is passed as the format argument of the message string.
            message = getString(R.string.confirm_connect_msg, slotNum);
        } else {
            message = getString(R.string.confirm_disconnect_msg, slotNum);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The host must be a PsimProxyTopActivity, otherwise the cast throws
                // ClassCastException.
                PsimProxyTopActivity activity = (PsimProxyTopActivity)getActivity();
                if (startBridge) {
                    activity.startBridging();
                } else {
                    activity.cancelBridging();
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }
}
