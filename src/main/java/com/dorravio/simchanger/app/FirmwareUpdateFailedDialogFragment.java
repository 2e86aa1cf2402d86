/*
 * A message dialog with OK and Cancel; OK makes the PsimProxyTopActivity host open the firmware
 * update screen, while Cancel keeps the base class's empty hook and only dismisses.
 */
package com.dorravio.simchanger.app;

import com.dorravio.simchanger.R;

/**
 * Tells that the last firmware update failed; OK opens the update screen to retry it. Host:
 * PsimProxyTopActivity.
 */
public class FirmwareUpdateFailedDialogFragment extends MessageDialogFragment {

    public FirmwareUpdateFailedDialogFragment() {
        super(R.string.firmware_update_failed_message, true);
    }

    @Override
    protected void onOk() {
        ((PsimProxyTopActivity)getActivity()).startFirmwareUpdateActivity();
    }
}
