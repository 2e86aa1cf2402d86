/*
 * An OK-only message dialog; OK casts the host to PsimProxyTopActivity and calls
 * startForceFirmwareUpdateActivity, and with no Cancel button OK is the only button offered.
 */
package com.dorravio.simchanger.app;

import com.dorravio.simchanger.R;

/**
 * Asks for the firmware update when the parent's version is not the latest; OK opens the forced
 * update. Host: PsimProxyTopActivity.
 */
public class FirmwareUpdateRequiredDialogFragment extends MessageDialogFragment {

    public FirmwareUpdateRequiredDialogFragment() {
        super(R.string.firmware_update_required_message, false);
    }

    @Override
    protected void onOk() {
        ((PsimProxyTopActivity)getActivity()).startForceFirmwareUpdateActivity();
    }
}
