/*
 * An OK-only message dialog; OK casts the host to FirmwareUpdateActivity and calls its
 * resetStatus, so any other host fails with a ClassCastException.
 */
package com.dorravio.simchanger.app;

import com.dorravio.simchanger.R;

/**
 * Tells that the parent did not enter DFU mode; OK resets the steps shown. Host:
 * FirmwareUpdateActivity.
 */
public class CannotEnterDfuDialogFragment extends MessageDialogFragment {

    public CannotEnterDfuDialogFragment() {
        super(R.string.cannot_enter_dfu_message, false);
    }

    @Override
    protected void onOk() {
        ((FirmwareUpdateActivity)getActivity()).resetStatus();
    }
}
