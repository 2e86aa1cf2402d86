/*
 * An OK-only message dialog; OK casts the host to FirmwareUpdateActivity and calls its
 * resetStatus, so no other activity may show it.
 */
package com.dorravio.simchanger.app;

import com.dorravio.simchanger.R;

/**
 * Tells that the firmware is up to date; OK resets the steps shown. Host: FirmwareUpdateActivity.
 */
public class NoUpdateDialogFragment extends MessageDialogFragment {

    public NoUpdateDialogFragment() {
        super(R.string.no_update_message, false);
    }

    @Override
    protected void onOk() {
        ((FirmwareUpdateActivity)getActivity()).resetStatus();
    }
}
