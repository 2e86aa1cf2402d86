/*
 * Walks the user through granting the runtime coarse-location permission, then forwards to the
 * next screen. Pressing the next button checks each permission slot, packs the missing codes into
 * missingPermissions and requests the first. onRequestPermissionsResult then advances
 * permissionIndex through that list, requesting the next code or forwarding once none remain. The
 * fromNdef flag, read from the launching intent, picks the destination: the main activity with the
 * connect action, or the top screen. A denial, a cancelled dialog or an unknown permission code
 * shows a toast and closes the activity.
 */
package com.dorravio.simchanger.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.dorravio.simchanger.DcmLog;
import com.dorravio.simchanger.R;

public class PermissionActivity extends Activity implements View.OnClickListener {

    boolean debug = false;


    /**
     * True when launched from the connect or tag-read path, so that after granting, the connect
     * request is sent back through PsimProxyMainActivity.
     */
    private boolean fromNdef = false;
    private Button nextButton;
    /**
     * Permission codes still to request, packed from index 0, with 0 marking an empty slot; its
     * length is the number of codes checked, here one (code 1).
     */
    private final int[] missingPermissions = new int[1];
    /**
     * Index in missingPermissions of the request now waiting on the system dialog; reset to 0 on
     * each button press.
     */
    private int permissionIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (debug) {
            DcmLog.debug("psimproxy.app", "PermissionActivity.onCreate:");
        }

        // A value of 1 locks the screen to portrait; any other value leaves orientation free.
        int nScreenSizeType = getResources().getInteger(R.integer.screen_size_type);

        super.onCreate(savedInstanceState);


        if(nScreenSizeType == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.permission);

        Intent oIntent = getIntent();
        fromNdef = oIntent.getBooleanExtra(PsimProxyMainActivity.EXTRA_VALUE_RCV_NDEF_DATA, false);

        // next button
        nextButton = (Button)findViewById(R.id.button_next);
        nextButton.setOnClickListener(this);

    }

    @Override
    protected void onDestroy() {
        if (debug) {
            DcmLog.debug("psimproxy.app", "PermissionActivity.onDestroy:");
        }

        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if(view == nextButton) {
            // Disabled so repeated taps cannot start overlapping requests; every later path either
            // waits on the system dialog or finishes the activity.
            nextButton.setEnabled(false);
            int missingCount = 0;
            boolean ret;
            permissionIndex = 0;
            // Clearing first keeps codes left from an earlier press from being taken as still
            // missing.
            for (int i = 0; i < missingPermissions.length; i++) {
                missingPermissions[i] = 0;
            }

            for (int i = 0; i < missingPermissions.length; i++) {
                // Codes are i + 1 so that 0 stays free as the empty marker; slot 0 checks code 1,
                // coarse location.
                ret = checkPermission(i + 1);
                if (!ret) {
                    missingPermissions[missingCount] = i + 1;
                    missingCount++;
                }
            }

            // Everything already granted, so the next screen opens without showing any dialog.
            if (0 == missingCount) {
                Intent oIntentNext;
                if(fromNdef) {
                    // permission OK
                    oIntentNext = new Intent(PermissionActivity.this, PsimProxyMainActivity.class);
                    // CLEAR_TOP removes activities above an existing instance of the target in its
                    // task before it receives this intent.
                    oIntentNext.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    oIntentNext.setAction(PsimProxyMainActivity.ACTION_REQUEST_CONNECT);
                    startActivity(oIntentNext);

                }
                else {
                    oIntentNext = new Intent(PermissionActivity.this, PsimProxyTopActivity.class);
                    oIntentNext.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(oIntentNext);
                }
                finish();
            }
            else {
                // Only the first missing code is requested here; the rest follow one at a time
                // from onRequestPermissionsResult.
                ret = requestPermission(missingPermissions[permissionIndex]);
                if (!ret) {
                    // error
                    Toast.makeText(PermissionActivity.this,R.string.psim_toast_permission_not_granted, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults) {
        // The result is tied to the request in flight through permissionIndex rather than through
        // requestCode.
        boolean ret;
        boolean finishNow = false;

        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            // Request next missing permission
            permissionIndex++;
            // Done when the index passes the array end or lands on a 0 slot, the end of the packed
            // list; with one missing code the index becomes 1, equal to the length 1.
            if(permissionIndex >= missingPermissions.length) {
                finishNow = true;
            }
            else if(0 == missingPermissions[permissionIndex]) {
                finishNow = true;
            }
            if (finishNow) {
                // permission OK
                Intent oIntentNext;
                if(fromNdef) {
                    // permission OK
                    oIntentNext = new Intent(PermissionActivity.this, PsimProxyMainActivity.class);
                    oIntentNext.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    oIntentNext.setAction(PsimProxyMainActivity.ACTION_REQUEST_CONNECT);
                    startActivity(oIntentNext);

                }
                else {
                    oIntentNext = new Intent(PermissionActivity.this, PsimProxyTopActivity.class);
                    oIntentNext.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(oIntentNext);
                }
                finish();
            } else {
                ret = requestPermission(missingPermissions[permissionIndex]);
                if (!ret) {
                    // error
                    Toast.makeText(PermissionActivity.this,R.string.psim_toast_permission_not_granted, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }
        else {
            // Permission denied
            Toast.makeText(PermissionActivity.this,R.string.psim_toast_permission_not_granted, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Returns true when permission code perm is already granted; code 1 maps to coarse location,
     * and any other code logs a warning and returns false, so it counts as missing.
     */
    private boolean checkPermission(int perm) {
        if (debug) {
            DcmLog.enter("psimproxy.app", "PermissionActivity.checkPermission perm = " + perm);
        }

        boolean ret = false;

        switch(perm) {
            case 1:
                int ng = checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION");
                if(ng != PackageManager.PERMISSION_GRANTED) {
                    if (debug) {
                        DcmLog.debug("psimproxy.app",
                                "PermissionActivity.checkPermission: Permission denied.");
                    }
                } else {
                    if (debug) {
                        DcmLog.debug("psimproxy.app",
                                "PermissionActivity.checkPermission: Permission granted.");
                    }
                    ret = true;
                }

                if (debug) {
                    DcmLog.exit("psimproxy.app",
                            "PermissionActivity.checkPermission ret = " + ret);
                }
                break;
            default:
                DcmLog.warning("psimproxy.app",
                    "PermissionActivity.checkPermission: Other Permission.");
                if (debug) {
                    DcmLog.exit("psimproxy.app",
                        "PermissionActivity.checkPermission ret = " + ret);
                }
                break;
        }

        return ret;
    }

    /**
     * Opens the system permission dialog for code perm, using the code as request code, and
     * returns true; the answer arrives later in onRequestPermissionsResult. Unknown codes return
     * false, so the caller shows the not-granted toast.
     */
    private boolean requestPermission(int perm) {
        if (debug) {
            DcmLog.enter("psimproxy.app",
                "PermissionActivity.requestPermission perm = " + perm);
        }
        boolean ret = true;

        switch(perm) {
            case 1:
                requestPermissions(new String[]{"android.permission.ACCESS_COARSE_LOCATION"}, perm);

                if (debug) {
                    DcmLog.exit("psimproxy.app",
                        "PermissionActivity.requestPermission ret = " + ret);
                }
                break;
            default:
                ret = false;
                DcmLog.warning("psimproxy.app",
                    "PermissionActivity.requestPermission: Other Permission.");
                if (debug) {
                    DcmLog.exit("psimproxy.app",
                        "PermissionActivity.requestPermission ret = " + ret);
                }
                break;
        }

        return ret;
    }
}
