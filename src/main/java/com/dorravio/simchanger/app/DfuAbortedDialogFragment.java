/*
 * An OK-only message dialog; OK sends the FirmwareUpdateActivity host back through resetStatus,
 * and would fail on any other host.
 */
package com.dorravio.simchanger.app;

import com.dorravio.simchanger.R;

/**
 * Tells that the update was aborted; OK resets the steps shown. Host: FirmwareUpdateActivity.
 */
public class DfuAbortedDialogFragment extends MessageDialogFragment {

    public DfuAbortedDialogFragment() {
        super(R.string.dfu_aborted_message, false);
    }

    @Override
    protected void onOk() {
        ((FirmwareUpdateActivity)getActivity()).resetStatus();
    }
}
