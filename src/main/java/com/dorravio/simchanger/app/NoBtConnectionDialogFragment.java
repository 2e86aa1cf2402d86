/*
 * An OK-only message dialog with no hooks overridden, so OK only dismisses.
 */
package com.dorravio.simchanger.app;

import com.dorravio.simchanger.R;

/**
 * Tells that Bluetooth is off, so the update cannot start. Host: FirmwareUpdateActivity.
 */
public class NoBtConnectionDialogFragment extends MessageDialogFragment {

    public NoBtConnectionDialogFragment() {
        super(R.string.no_bt_connection_message, false);
    }
}
