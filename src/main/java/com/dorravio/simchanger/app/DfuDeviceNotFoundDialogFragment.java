/*
 * An OK-only message dialog whose OK calls resetStatus on the host, which must be a
 * FirmwareUpdateActivity because onOk casts to it.
 */
package com.dorravio.simchanger.app;

import com.dorravio.simchanger.R;

/**
 * Tells that the device in DFU mode was not found; OK resets the steps shown. Host:
 * FirmwareUpdateActivity.
 */
public class DfuDeviceNotFoundDialogFragment extends MessageDialogFragment {

    public DfuDeviceNotFoundDialogFragment() {
        super(R.string.dfu_device_not_found_message, false);
    }

    @Override
    protected void onOk() {
        ((FirmwareUpdateActivity)getActivity()).resetStatus();
    }
}
