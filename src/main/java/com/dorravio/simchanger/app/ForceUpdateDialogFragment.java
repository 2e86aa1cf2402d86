/*
 * Builds the forced-update alert, showing the current and latest firmware versions passed in the
 * fragment arguments. Its only button, OK, calls enterDfuMode on the hosting
 * FirmwareUpdateActivity.
 */
package com.dorravio.simchanger.app;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.dorravio.simchanger.R;

public class ForceUpdateDialogFragment extends DialogFragment {

    /**
     * FirmwareUpdateActivity.showForceUpdateDialog writes its arguments under these keys.
     */
    public static final String CURRENT_VERSION_KEY = "CURRENT_VERSION";
    public static final String LATEST_VERSION_KEY = "LATEST_VERSION";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        String current_version = bundle.getString(CURRENT_VERSION_KEY);
        String latest_version = bundle.getString(LATEST_VERSION_KEY);

        // The two formatted strings are joined with nothing between them, so any spacing must come
        // from the string resources.
        String version_message = getString(R.string.current_version_message, current_version)
                + getString(R.string.latest_version_message, latest_version);

        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
        builder.setTitle(R.string.update_required_title);
        builder.setMessage(version_message);
        // No negative button is offered. The cast requires the host activity to be
        // FirmwareUpdateActivity; any other host throws ClassCastException.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ((FirmwareUpdateActivity)getActivity()).enterDfuMode();
            }
        });

        return builder.create();
    }
}
