/*
 * A thin subclass of the Nordic DFU library's service that only supplies the activity its progress
 * notification leads to; the library drives the update itself.
 */
package com.dorravio.simchanger.service;

import android.app.Activity;

import com.dorravio.simchanger.app.FirmwareUpdateActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The DFU library's service. FirmwareUpdateActivity starts it through DfuServiceInitiator and
 * EnterDfuService stops it when the link to the device in DFU mode ends.
 */
public class DfuService extends DfuBaseService {

    /**
     * Tapping the library's progress notification opens FirmwareUpdateActivity.
     */
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return FirmwareUpdateActivity.class;
    }
}
