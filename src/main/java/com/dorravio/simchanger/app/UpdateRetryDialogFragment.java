/*
 * A message dialog with OK and Cancel; OK calls retryDfu and Cancel calls resetStatus on the host,
 * which both hooks cast to FirmwareUpdateActivity.
 */
package com.dorravio.simchanger.app;

import com.dorravio.simchanger.R;

/**
 * Offers to retry a failed update; OK retries, Cancel resets the steps shown. Host:
 * FirmwareUpdateActivity.
 */
public class UpdateRetryDialogFragment extends MessageDialogFragment {

    public UpdateRetryDialogFragment() {
        super(R.string.update_retry_message, true);
    }

    @Override
    protected void onOk() {
        ((FirmwareUpdateActivity)getActivity()).retryDfu();
    }

    @Override
    protected void onCancelButton() {
        ((FirmwareUpdateActivity)getActivity()).resetStatus();
    }
}
