/*
 * An OK-only message whose OK only dismisses, since MessageDialogFragment's empty onOk is kept;
 * nothing ties it to a host class.
 */
package com.dorravio.simchanger.app;

import com.dorravio.simchanger.R;

/**
 * Tells that the update cannot start because the parent is not connected. Host:
 * FirmwareUpdateActivity.
 */
public class CannotStartUpdateDialogFragment extends MessageDialogFragment {

    public CannotStartUpdateDialogFragment() {
        super(R.string.cannot_start_update_message, false);
    }
}
