/*
 * An OK-only message dialog; OK casts the host to FirmwareUpdateActivity and calls its
 * resetStatus, so only that activity may show it.
 */
package com.dorravio.simchanger.app;

import com.dorravio.simchanger.R;

/**
 * Tells that the update failed; OK resets the steps shown. Host: FirmwareUpdateActivity.
 */
public class DfuErrorDialogFragment extends MessageDialogFragment {

    public DfuErrorDialogFragment() {
        super(R.string.dfu_error_message, false);
    }

    @Override
    protected void onOk() {
        ((FirmwareUpdateActivity)getActivity()).resetStatus();
    }
}
