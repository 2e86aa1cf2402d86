/*
 * An OK-only message dialog whose OK makes the FirmwareUpdateActivity host reset its shown steps;
 * onOk casts the host, so no other activity may show it.
 */
package com.dorravio.simchanger.app;

import com.dorravio.simchanger.R;

/**
 * Tells that the device in DFU mode could not be connected; OK resets the steps shown. Host:
 * FirmwareUpdateActivity.
 */
public class CannotConnectToDfuDeviceDialogFragment extends MessageDialogFragment {

    public CannotConnectToDfuDeviceDialogFragment() {
        // False leaves out Cancel; closing with Back skips onOk, so resetStatus runs only when OK
        // is tapped.
        super(R.string.cannot_connect_to_dfu_device_message, false);
    }

    @Override
    protected void onOk() {
        ((FirmwareUpdateActivity)getActivity()).resetStatus();
    }
}
