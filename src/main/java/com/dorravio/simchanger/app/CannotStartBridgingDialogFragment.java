/*
 * An OK-only message with no onOk override, so OK just dismisses; it casts nothing, so any
 * activity can host it.
 */
package com.dorravio.simchanger.app;

import com.dorravio.simchanger.R;

/**
 * Tells that bridging cannot start because the proxy is not ready. Host: PsimProxyTopActivity.
 */
public class CannotStartBridgingDialogFragment extends MessageDialogFragment {

    public CannotStartBridgingDialogFragment() {
        super(R.string.cannot_start_bridging_message, false);
    }
}
