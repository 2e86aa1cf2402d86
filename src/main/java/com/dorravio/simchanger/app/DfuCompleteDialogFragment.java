/*
 * An OK-only message dialog; OK hands control to the host's dfuCompletedCallback, so it must be
 * shown from FirmwareUpdateActivity, the class onOk casts to.
 */
package com.dorravio.simchanger.app;

import com.dorravio.simchanger.R;

/**
 * Tells that the update is complete; OK hands over to dfuCompletedCallback. Host:
 * FirmwareUpdateActivity.
 */
public class DfuCompleteDialogFragment extends MessageDialogFragment {

    public DfuCompleteDialogFragment() {
        super(R.string.dfu_complete_message, false);
    }

    @Override
    protected void onOk() {
        ((FirmwareUpdateActivity)getActivity()).dfuCompletedCallback();
    }
}
