/*
 * Runs a Bluetooth firmware update (DFU) for the device from one screen. onCreate binds
 * DeltaService to read the device's current firmware version and registers a receiver for DFU
 * progress and error broadcasts. The update button compares that version with the latest version
 * string from resources and opens a dialog, which calls back into enterDfuMode, retryDfu,
 * dfuCompletedCallback or resetStatus. Entering DFU starts and binds EnterDfuService, which scans
 * for the device. When the connect broadcast arrives, the receiver launches the DFU library's
 * DfuServiceInitiator with the firmware package from resources, while four status labels and two
 * progress bars track each step.
 */
package com.dorravio.simchanger.app;

import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorravio.simchanger.DcmLog;
import com.dorravio.simchanger.R;
import com.dorravio.simchanger.service.DeltaService;
import com.dorravio.simchanger.service.DfuService;
import com.dorravio.simchanger.service.EnterDfuService;
import com.dorravio.simchanger.utility.Settings;
import com.dorravio.simchanger.utility.TypefaceSpan;

import no.nordicsemi.android.dfu.DfuServiceInitiator;

/**
 * Registers itself as the click listener, so onClick must check which view fired; only
 * updateButton is handled.
 */
public class FirmwareUpdateActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Guards every DcmLog.debug call in this class; it starts false and nothing here sets it, so
     * logging stays off unless it is changed.
     */
    boolean debugEnabled = false;
    /**
     * Set once in onCreate from a string resource and compared with currentVersion by exact string
     * equality.
     */
    private String latestVersion = null;
    /**
     * Stays null until deltaServiceConnection.onServiceConnected runs, because bindService
     * completes asynchronously.
     */
    private String currentVersion = null;
    private TextView checkUpdateText = null;
    private TextView prepareUpdateText = null;
    private TextView updateFirmwareText = null;
    private TextView updateSuccessText = null;
    private ProgressBar circleProgressBar = null;
    private ProgressBar horizontalProgressBar = null;
    /**
     * Both colors are resolved in onCreate and stay 0 until then; setStatusColor picks between
     * them.
     */
    private int defaultFontColor = 0;
    private int darkFontColor = 0;
    private int titleFontSize = 0;
    /**
     * Each bound flag is set as soon as bindService is called, before the connection callback, so
     * a second bind request is ignored; the unbind helpers clear it.
     */
    private boolean deltaServiceBound = false;
    private boolean enterDfuServiceBound = false;
    /**
     * Read from the launching intent; when true the Up arrow is hidden, the force dialog replaces
     * the confirm dialog, and a completed update leaves for PsimProxyTopActivity.
     */
    private boolean forceUpdate = false;

    /**
     * Both service references are null before their connection callbacks and after
     * onServiceDisconnected; the methods that call into them rely on the matching service being
     * connected.
     */
    private DeltaService deltaService = null;
    private EnterDfuService enterDfuService = null;
    private Button updateButton = null;
    private Settings settings = null;
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothManager bluetoothManager = null;

    /**
     * Turns each DFU action string into label colors, progress-bar changes or a dialog; registered
     * in onCreate and unregistered in onDestroy, and it runs on the main thread, so it can touch
     * views directly.
     */
    private final BroadcastReceiver dfuEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This action is what starts the actual transfer; startDfuInitiator reads
            // enterDfuService, so that service must already be connected when it arrives.
            if (intent.getAction().equals("com.dorravio.simchanger.action.NOTIFY_DFU_CONNECT")) {
                startDfuInitiator();
            } else if (intent.getAction().equals("com.dorravio.simchanger.action.NOTIFY_ERR_START_DFU")) {
                if (debugEnabled) {
                    DcmLog.debug("psimproxy.app", "FirmwareUpdateActivity.onReceive: DFU start error");
                }
                showCannotEnterDfuDialog();
            } else if (intent.getAction().equals("com.dorravio.simchanger.action.NOTIFY_DEVICE_NOT_FOUND")) {
                if (debugEnabled) {
                    DcmLog.debug("psimproxy.app", "FirmwareUpdateActivity.onReceive: DFU device not found");
                }
                showDfuDeviceNotFoundDialog();
            } else if (intent.getAction().equals("com.dorravio.simchanger.action.NOTIFY_DFU_ERR_CONNECT")) {
                if (debugEnabled) {
                    DcmLog.debug("psimproxy.app", "FirmwareUpdateActivity.onReceive: DFU cannot connect");
                }
                showCannotConnectToDfuDeviceDialog();
            } else if (intent.getAction().equals("com.dorravio.simchanger.action.NOTIFY_DFU_PROCESS_STARTING")) {
                if (debugEnabled) {
                    DcmLog.debug("psimproxy.app", "FirmwareUpdateActivity.onReceive: DFU process starting");
                }
                // Only the third label is lit here, because the first two are lit earlier by
                // onClick and by enterDfuMode or retryDfu.
                setStatusColor(updateFirmwareText, true);
                circleProgressBar.setVisibility(View.VISIBLE);
            } else if (intent.getAction().equals("com.dorravio.simchanger.action.NOTIFY_PROGRESS_CHANGED")) {
                if (debugEnabled) {
                    DcmLog.debug("psimproxy.app", "FirmwareUpdateActivity.onReceive: DFU progress changed");
                }
                // A missing extra yields 0, which resets the bar rather than leaving the last
                // value.
                int progress = intent.getIntExtra("com.dorravio.simchanger.service.extra.value.PROGRESS", 0);
                horizontalProgressBar.setProgress(progress);

                // Every progress event lights all three step labels again and disables the button,
                // so the screen shows the running state and blocks a second start, even if earlier
                // handlers did not run.
                setStatusColor(checkUpdateText, true);
                setStatusColor(prepareUpdateText, true);
                setStatusColor(updateFirmwareText, true);
                circleProgressBar.setVisibility(View.VISIBLE);
                updateButton.setClickable(false);
            } else if (intent.getAction().equals("com.dorravio.simchanger.action.NOTIFY_DEVICE_DISCONNECTING")) {
                if (debugEnabled) {
                    DcmLog.debug("psimproxy.app", "FirmwareUpdateActivity.onReceive: DFU device disconnecting");
                }
            } else if (intent.getAction().equals("com.dorravio.simchanger.action.NOTIFY_DEVICE_DISCONNECTED")) {
                if (debugEnabled) {
                    DcmLog.debug("psimproxy.app", "FirmwareUpdateActivity.onReceive: DFU device disconnected");
                }
            } else if (intent.getAction().equals("com.dorravio.simchanger.action.NOTIFY_DFU_COMPLETED")) {
                if (debugEnabled) {
                    DcmLog.debug("psimproxy.app", "FirmwareUpdateActivity.onReceive: DFU complete");
                }
                // Lights the final label and hides the spinner, but leaves the horizontal bar and
                // the disabled button as they are until resetStatus runs.
                setStatusColor(updateSuccessText, true);
                circleProgressBar.setVisibility(View.INVISIBLE);
                showDfuCompleteDialog();
            } else if (intent.getAction().equals("com.dorravio.simchanger.action.NOTIFY_DFU_ABORTED")) {
                if (debugEnabled) {
                    DcmLog.debug("psimproxy.app", "FirmwareUpdateActivity.onReceive: DFU aborted");
                }
                showDfuAbortedDialog();
            } else if (intent.getAction().equals("com.dorravio.simchanger.action.NOTIFY_DFU_ERROR")) {
                if (debugEnabled) {
                    DcmLog.debug("psimproxy.app", "FirmwareUpdateActivity.onReceive: DFU error");
                }
                showDfuErrorDialog();
            }
        }
    };

    /**
     * Caches the device's firmware version once, at connect time; the version is not read again
     * while the binding lasts.
     */
    private ServiceConnection deltaServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (debugEnabled)
                DcmLog.debug("psimproxy.app", "FirmwareUpdateActivity.onServiceConnected: DeltaService");

            DeltaService.LocalBinder localBinder = (DeltaService.LocalBinder)service;
            deltaService = localBinder.getService();
            currentVersion = deltaService.getDeltaFirmwareVersion();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            deltaService = null;
        }
    };

    /**
     * On connect it chooses which device name to scan for, then starts the scan. That is why
     * enterDfuMode only calls scanDfuDevice itself when the service was already connected.
     */
    private ServiceConnection enterDfuServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (debugEnabled)
                DcmLog.debug("psimproxy.app", "FirmwareUpdateActivity.onServiceConnected: EnterDfuService");
            EnterDfuService.LocalBinder localBinder = (EnterDfuService.LocalBinder)service;
            enterDfuService = localBinder.getService();

            if (debugEnabled)
                DcmLog.debug("psimproxy.app", "FirmwareUpdateActivity: serial number = " + settings.getDeltaSerialNumber());

            // If getDfuFailedName returns an empty string, the stored Delta serial number is the
            // scan target; otherwise the stored failed name is used instead.
            if (settings.getDfuFailedName().equals("")) {
                if (debugEnabled)
                    DcmLog.debug("psimproxy.app", "FirmwareUpdateActivity normal update: serial number = " + settings.getDeltaSerialNumber());
                enterDfuService.setSerialNumber(settings.getDeltaSerialNumber());
            } else {
                if (debugEnabled)
                    DcmLog.debug("psimproxy.app", "FirmwareUpdateActivity failed update: serial number = " + settings.getDfuFailedName());
                enterDfuService.setSerialNumber(settings.getDfuFailedName());
            }
            enterDfuService.scanDfuDevice();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            enterDfuService = null;
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        if (debugEnabled)
            DcmLog.debug("psimproxy.app", "FirmwareUpdateActivity.onCreate");

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Defaults to false when the extra is absent, giving the ordinary, optional update flow.
        forceUpdate = intent.getBooleanExtra("com.dorravio.simchanger.service.extra.value.IS_FORCE", false);

        ActionBar actionBar = getSupportActionBar();
        // The Up arrow is only offered for an optional update, so a forced update cannot be left
        // through the action bar.
        if (!forceUpdate) {
            actionBar.setDisplayHomeAsUpEnabled(true);

        }

        // Applies the custom typeface and the dimension-resource size to the whole title text
        // before it is set on the action bar.
        titleFontSize = getResources().getDimensionPixelSize(R.dimen.firmware_update_title_font_size);
        SpannableString spannableString = new SpannableString(getString(R.string.firmware_update_label));
        spannableString.setSpan(new TypefaceSpan(this, getString(R.string.font_name)), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new AbsoluteSizeSpan(titleFontSize), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(spannableString);

        // getAdapter can return null on hardware without Bluetooth; isBluetoothEnabled treats that
        // as disabled.
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        settings = new Settings(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dorravio.simchanger.action.NOTIFY_ERR_START_DFU");
        filter.addAction("com.dorravio.simchanger.action.NOTIFY_DEVICE_NOT_FOUND");
        filter.addAction("com.dorravio.simchanger.action.NOTIFY_DFU_CONNECT");
        filter.addAction("com.dorravio.simchanger.action.NOTIFY_DFU_ERR_CONNECT");
        filter.addAction("com.dorravio.simchanger.action.NOTIFY_DFU_PROCESS_STARTING");
        filter.addAction("com.dorravio.simchanger.action.NOTIFY_PROGRESS_CHANGED");
        filter.addAction("com.dorravio.simchanger.action.NOTIFY_DEVICE_DISCONNECTING");
        filter.addAction("com.dorravio.simchanger.action.NOTIFY_DEVICE_DISCONNECTED");
        filter.addAction("com.dorravio.simchanger.action.NOTIFY_DFU_COMPLETED");
        filter.addAction("com.dorravio.simchanger.action.NOTIFY_DFU_ABORTED");
        filter.addAction("com.dorravio.simchanger.action.NOTIFY_DFU_ERROR");
        // The receiver is registered before the views are looked up. This holds because broadcasts
        // are delivered on the main thread, which is busy running onCreate until every field below
        // has been assigned.
        registerReceiver(dfuEventReceiver, filter);
        setContentView(R.layout.firmware_update);
        checkUpdateText = (TextView)findViewById(R.id.check_update);
        prepareUpdateText = (TextView)findViewById(R.id.prepare_update);
        updateFirmwareText = (TextView)findViewById(R.id.update_firmware);
        updateSuccessText = (TextView)findViewById(R.id.update_success);
        circleProgressBar = (ProgressBar)findViewById(R.id.progressbar_circle);
        horizontalProgressBar = (ProgressBar)findViewById(R.id.progressbar_horizontal);

        latestVersion = getString(R.string.latest_version);

        updateButton = (Button)findViewById(R.id.update_button);
        updateButton.setOnClickListener(this);

        defaultFontColor = ContextCompat.getColor(this, R.color.default_font_color);
        darkFontColor = ContextCompat.getColor(this, R.color.dark_font_color);

        // Only DeltaService is bound here; EnterDfuService is bound later by enterDfuMode or
        // retryDfu, and only when an update is actually started.
        bindDeltaService();
    }

    @Override
    protected void onDestroy() {
        if (debugEnabled)
            DcmLog.debug("psimproxy.app", "FirmwareUpdateActivity.onDestroy");

        // Unregistering first stops further broadcasts from touching views while the activity is
        // being torn down. The unbind helpers do nothing for a service that was never bound.
        unregisterReceiver(dfuEventReceiver);
        super.onDestroy();

        unbindDeltaService();
        unbindEnterDfuService();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        // Only the Up arrow is handled; any other item returns false, so the framework's default
        // menu handling continues.
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                ret = true;
                break;
        }

        return ret;
    }

    @Override
    public void onClick(View v) {
        if (v == updateButton) {
            if (isBluetoothEnabled()) {
                // Dereferences deltaService, so DeltaService must already be connected when the
                // button is pressed.
                if (!deltaService.getIsConnectedDelta()) {
                    if (!settings.getDfuFailedName().equals("")) {
                        setStatusColor(checkUpdateText, true);
                        showUpdateRetryDialog();
                    } else {
                        showCannotStartUpdateDialog();
                    }
                } else {
                    setStatusColor(checkUpdateText, true);

                    // Any difference in the strings, not only an older version, counts as needing
                    // an update.
                    if (latestVersion.equals(currentVersion)) {
                        showNoUpdateDialog();
                    } else {
                        if (forceUpdate) {
                            showForceUpdateDialog();
                        } else {
                            showUpdateConfirmDialog();
                        }
                    }
                }
            } else {
                showNoBtConnectionDialog();
            }
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running. The flag records the request, not
     * a completed connection.
     */
    private void bindDeltaService() {
        if (debugEnabled)
            DcmLog.debug("psimproxy.app", "FirmwareUpdateActivity.bindDeltaService");

        if (deltaServiceBound == false) {
            Intent intent = new Intent(this, DeltaService.class);
            bindService(intent, deltaServiceConnection, Context.BIND_AUTO_CREATE);
            deltaServiceBound = true;
        }
    }

    /**
     * Same guard pattern as bindDeltaService; the scan is started by enterDfuServiceConnection
     * once the binding completes.
     */
    private void bindEnterDfuService() {
        if (debugEnabled)
            DcmLog.debug("psimproxy.app", "FirmwareUpdateActivity.bindEnterDfuService");

        if (enterDfuServiceBound == false) {
            Intent intent = new Intent(this, EnterDfuService.class);
            bindService(intent, enterDfuServiceConnection, Context.BIND_AUTO_CREATE);
            enterDfuServiceBound = true;
        }
    }

    /**
     * Checks the flag so onDestroy can call this unconditionally; unbinding a connection that was
     * never bound would throw.
     */
    private void unbindDeltaService() {
        if (deltaServiceBound && deltaServiceConnection != null) {
            if (debugEnabled)
                DcmLog.debug("psimproxy.app", "FirmwareUpdateActivity.unbindDeltaService");

            unbindService(deltaServiceConnection);
            deltaServiceBound = false;
        }
    }

    private void unbindEnterDfuService() {
        if (enterDfuServiceBound && enterDfuServiceConnection != null) {
            if (debugEnabled)
                DcmLog.debug("psimproxy.app", "FirmwareUpdateActivity.unbindEnterDfuService");

            unbindService(enterDfuServiceConnection);
            enterDfuServiceBound = false;
        }
    }

    /**
     * Each show method adds a fresh untagged dialog fragment with commitAllowingStateLoss. A
     * dialog can then open even after the state is saved, for example from a broadcast arriving in
     * the background, but it may be dropped if the activity is recreated.
     */
    private void showCannotStartUpdateDialog() {
        CannotStartUpdateDialogFragment dialog = new CannotStartUpdateDialogFragment();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(dialog, null);
        ft.commitAllowingStateLoss();
    }

    private void showNoUpdateDialog() {
        NoUpdateDialogFragment dialog = new NoUpdateDialogFragment();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(dialog, null);
        ft.commitAllowingStateLoss();
    }

    private void showUpdateConfirmDialog() {
        Bundle args = new Bundle();
        // These keys are written as literals; showForceUpdateDialog uses
        // ForceUpdateDialogFragment's constants, which hold the same strings.
        args.putString("CURRENT_VERSION", currentVersion);
        args.putString("LATEST_VERSION", latestVersion);

        UpdateConfirmDialogFragment dialog = new UpdateConfirmDialogFragment();
        dialog.setArguments(args);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(dialog, null);
        ft.commitAllowingStateLoss();
    }

    private void showForceUpdateDialog() {
        Bundle args = new Bundle();
        args.putString(ForceUpdateDialogFragment.CURRENT_VERSION_KEY, currentVersion);
        args.putString(ForceUpdateDialogFragment.LATEST_VERSION_KEY, latestVersion);

        ForceUpdateDialogFragment dialog = new ForceUpdateDialogFragment();
        dialog.setArguments(args);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(dialog, null);
        ft.commitAllowingStateLoss();
    }

    private void showCannotEnterDfuDialog() {
        CannotEnterDfuDialogFragment dialog = new CannotEnterDfuDialogFragment();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(dialog, null);
        ft.commitAllowingStateLoss();
    }

    private void showDfuCompleteDialog() {
        DfuCompleteDialogFragment dialog = new DfuCompleteDialogFragment();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(dialog, null);
        ft.commitAllowingStateLoss();
    }

    private void showDfuDeviceNotFoundDialog() {
        DfuDeviceNotFoundDialogFragment dialog = new DfuDeviceNotFoundDialogFragment();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(dialog, null);
        ft.commitAllowingStateLoss();
    }

    private void showCannotConnectToDfuDeviceDialog() {
        CannotConnectToDfuDeviceDialogFragment dialog = new CannotConnectToDfuDeviceDialogFragment();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(dialog, null);
        ft.commitAllowingStateLoss();
    }

    private void showDfuAbortedDialog() {
        DfuAbortedDialogFragment dialog = new DfuAbortedDialogFragment();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(dialog, null);
        ft.commitAllowingStateLoss();
    }

    private void showDfuErrorDialog() {
        DfuErrorDialogFragment dialog = new DfuErrorDialogFragment();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(dialog, null);
        ft.commitAllowingStateLoss();
    }

    private void showUpdateRetryDialog() {
        UpdateRetryDialogFragment dialog = new UpdateRetryDialogFragment();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(dialog, null);
        ft.commitAllowingStateLoss();
    }

    private void showNoBtConnectionDialog() {
        NoBtConnectionDialogFragment dialog = new NoBtConnectionDialogFragment();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(dialog, null);
        ft.commitAllowingStateLoss();
    }

    /**
     * true paints the label with the default color to mark a reached step; false paints it dark
     * for a pending one.
     */
    private void setStatusColor(TextView targetView, boolean sw) {
        if (sw) {
            targetView.setTextColor(defaultFontColor);
        } else {
            targetView.setTextColor(darkFontColor);
        }
    }

    /**
     * Returns the screen to idle: all labels dark, spinner hidden, bar at 0 and the button
     * clickable again, so another update can be started.
     */
    public void resetStatus() {
        setStatusColor(checkUpdateText, false);
        setStatusColor(prepareUpdateText, false);
        setStatusColor(updateFirmwareText, false);
        setStatusColor(updateSuccessText, false);
        circleProgressBar.setVisibility(View.INVISIBLE);
        horizontalProgressBar.setProgress(0);
        updateButton.setClickable(true);
    }

    /**
     * A forced update leaves this screen once finished; an optional one stays here, reset for
     * another run.
     */
    public void dfuCompletedCallback() {
        if (forceUpdate) {
            startPsimProxyTopActivity();
        } else {
            resetStatus();
        }
    }

    /**
     * Order matters: the button is disabled first to block double starts, and DeltaService is
     * asked to switch the device into DFU mode before EnterDfuService starts scanning for it.
     */
    public void enterDfuMode() {
        if (debugEnabled)
            DcmLog.debug("psimproxy.app", "FirmwareUpdateActivity.enterDfuMode");

        updateButton.setClickable(false);
        setStatusColor(prepareUpdateText, true);

        deltaService.requestEnterDfuMode();
        // Starting the service as well as binding it keeps it running after onDestroy unbinds,
        // until it is stopped.
        startService(new Intent(this, EnterDfuService.class));
        // When not yet connected, binding triggers the scan from the connection callback; when
        // already connected, the scan is requested directly.
        if (enterDfuService == null) {
            bindEnterDfuService();
        } else {
            enterDfuService.scanDfuDevice();
        }
    }

    /**
     * Targets the address and name that EnterDfuService found. It disables keeping the bond,
     * forces DFU, turns on packet receipt notifications with the given value and enables
     * buttonless secure DFU. The firmware zip is a raw resource, and the transfer itself runs in
     * DfuService.
     */
    private void startDfuInitiator() {
        DfuServiceInitiator dfuServiceInitiator = new DfuServiceInitiator(enterDfuService.getDfuAddress())
                .setDeviceName(enterDfuService.getSerialNumber())
                .setKeepBond(false)
                .setForceDfu(true)
                .setPacketsReceiptNotificationsEnabled(true)
                .setPacketsReceiptNotificationsValue(12)
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
        dfuServiceInitiator.setZip(R.raw.app_dfu_package_1_1_4);
        dfuServiceInitiator.start(this, DfuService.class);
    }

    /**
     * Unlike enterDfuMode, this does not call requestEnterDfuMode on DeltaService, and it only
     * scans.
     */
    public void retryDfu() {
        if (debugEnabled)
            DcmLog.debug("psimproxy.app", "FirmwareUpdateActivity.retryDfu");

        updateButton.setClickable(false);
        setStatusColor(prepareUpdateText, true);

        startService(new Intent(this, EnterDfuService.class));
        // If not bound, the connection callback picks the name and scans. If already bound, a
        // non-empty failed name replaces the serial number before rescanning.
        if (!enterDfuServiceBound) {
            if (enterDfuService == null) {
                bindEnterDfuService();
            }
        } else {
            if (!settings.getDfuFailedName().equals("")) {
                enterDfuService.setSerialNumber(settings.getDfuFailedName());
            }
            enterDfuService.scanDfuDevice();
        }
    }

    public void startPsimProxyTopActivity() {
        Intent intent = new Intent(this, PsimProxyTopActivity.class);
        // CLEAR_TOP finishes any activities above an existing PsimProxyTopActivity instance in the
        // task instead of stacking a new copy on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Returns false when the device has no Bluetooth adapter, as well as when Bluetooth is
     * switched off.
     */
    private boolean isBluetoothEnabled() {
        boolean isBluetoothEnabled = false;

        if (bluetoothAdapter != null) {
            isBluetoothEnabled = bluetoothAdapter.isEnabled();
        }

        return isBluetoothEnabled;
    }
}
