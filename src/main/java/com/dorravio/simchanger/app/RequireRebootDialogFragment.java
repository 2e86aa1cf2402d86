/*
 * An OK-only message dialog whose OK only dismisses; it restarts nothing itself.
 */
package com.dorravio.simchanger.app;

import com.dorravio.simchanger.R;

/**
 * Asks to restart the phone after a SIM card I/O error. Host: PsimProxyTopActivity.
 */
public class RequireRebootDialogFragment extends MessageDialogFragment {

    public RequireRebootDialogFragment() {
        super(R.string.require_reboot_message, false);
    }
}
