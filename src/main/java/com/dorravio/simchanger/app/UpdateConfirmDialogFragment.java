/*
 * A confirm dialog with OK and Cancel whose text prefixes the standard message with two version
 * strings from its arguments.
 */
package com.dorravio.simchanger.app;

import android.os.Bundle;

import com.dorravio.simchanger.R;

/**
 * Shows the current and latest versions (arguments ForceUpdateDialogFragment.CURRENT_VERSION_KEY
 * and LATEST_VERSION_KEY) and asks to update; OK enters DFU mode, Cancel resets the steps shown.
 * Host: FirmwareUpdateActivity.
 */
public class UpdateConfirmDialogFragment extends MessageDialogFragment {

    public UpdateConfirmDialogFragment() {
        super(R.string.update_confirm_message, true);
    }

    @Override
    protected CharSequence getMessage() {
        Bundle args = getArguments();
        // With versions "1.0" and "1.2" the text is the current-version line formatted with 1.0,
        // then the latest-version line with 1.2, a newline, then update_confirm_message; the
        // arguments must be set before show.
        return getString(R.string.current_version_message,
                args.getString(ForceUpdateDialogFragment.CURRENT_VERSION_KEY))
                + getString(R.string.latest_version_message,
                args.getString(ForceUpdateDialogFragment.LATEST_VERSION_KEY))
                + "\n" + super.getMessage();
    }

    @Override
    protected void onOk() {
        ((FirmwareUpdateActivity)getActivity()).enterDfuMode();
    }

    @Override
    protected void onCancelButton() {
        ((FirmwareUpdateActivity)getActivity()).resetStatus();
    }
}
