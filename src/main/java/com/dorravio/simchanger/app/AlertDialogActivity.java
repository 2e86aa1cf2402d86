/*
 * Hosts a single-button dialog whose message is chosen by an int intent extra, and finishes itself
 * once the dialog is closed. onCreate reads the extra and shows a CustomDialog that keeps the id
 * in its arguments. onCreateDialog maps that id to a message and wires up the OK button. Pressing
 * OK, any dismissal, and leaving the app via onUserLeaveHint all end the activity through finish.
 */
package com.dorravio.simchanger.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorravio.simchanger.DcmLog;
import com.dorravio.simchanger.R;
import com.dorravio.simchanger.service.PsimProxyService;

/**
 * 汎用的にダイアログ
 * 
 */
public class AlertDialogActivity extends Activity {

    /** デバグログフラグ. */
    boolean debugLogging = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	if (debugLogging) {
    		DcmLog.debug(LOG_TAG, "AlertDialogActivity.onCreate:");
    	}
    	
    	Resources res = getResources();
    	// When the screen_size_type resource is 1, the activity is locked to portrait; the
    	// resource is read before super.onCreate.
    	boolean onTablet = res.getInteger(R.integer.screen_size_type) == 1;
    	
    	super.onCreate(savedInstanceState);
    	if (onTablet) {
    		// 縦画面に固定する
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	}
    	
    	
        Intent intent = getIntent();
        // Defaults to 0 when the intent carries no such extra.
        int dialog = intent.getIntExtra("com.nttdocomo.android.psimproxy.service.extra.value.DIALOG", 0);
        FragmentManager manager = getFragmentManager();
        CustomDialog dialogFragment = CustomDialog.init(dialog);
        // A recreated activity gets its dialog back from the fragment manager.
        if (savedInstanceState == null) {
            dialogFragment.show(manager, "dialog");
        }
    }

    
    private void closeActivity() {
        finish();
    }

    /**
     * Finishing when the user leaves, e.g. by pressing Home, stops the dialog from remaining
     * behind for a later return.
     */
    @Override
    protected void onUserLeaveHint() {
    	if (debugLogging) {
    		DcmLog.debug(LOG_TAG, "AlertDialogActivity.onUserLeaveHint:");
    	}
        finish();
        super.onUserLeaveHint();
    }

    @Override
    protected void onDestroy() {
    	if (debugLogging) {
    		DcmLog.debug(LOG_TAG, "AlertDialogActivity.onDestroy:");
    	}
    	super.onDestroy();
    }
    
    /**
     * ダイアログFragment
     */
    public static class CustomDialog extends DialogFragment  {
        /**
         * Set in onAttach and cleared in onDetach. The click and dismiss handlers check it for
         * null because they can run after the fragment has detached.
         */
        private AlertDialogActivity activity = null;
        private LayoutInflater inflater;
        private int dialogId = 0;
        
        /**
         * The id goes into the arguments Bundle, so a fragment re-created by the framework still
         * knows which message to show.
         */
        public static CustomDialog init(int val) {
            CustomDialog dialogFragment = new CustomDialog();

            Bundle args = new Bundle();
            args.putInt("DIALOGID", val);
            dialogFragment.setArguments(args);

            return dialogFragment;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);

            // Only AlertDialogActivity may host this fragment, since the handlers call its
            // closeActivity.
            if(activity instanceof AlertDialogActivity) {
                this.activity = (AlertDialogActivity)activity;
            } else {
                throw new UnsupportedOperationException("Called from other than AlertDialogActivity.");
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            activity = null;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            dialogId = getArguments().getInt("DIALOGID");

            inflater = LayoutInflater.from(new ContextThemeWrapper(activity, R.style.MyAlertDialogStyle));

            final View rootView = inflater.inflate(R.layout.alert_dialog, null);

            TextView message = (TextView)rootView.findViewById(R.id.message);
            // Any id other than these three leaves the message text as defined in the layout.
            switch(dialogId) {
                case PsimProxyService.PSIM_PROXY_DIALOG_ERROR_CONNECT:
                    message.setText(R.string.psim_error_conn_fail_msg);
                    break;
                case PsimProxyService.PSIM_PROXY_DIALOG_ERROR_COMMUNICATION:
                    message.setText(R.string.psim_error_communication_msg);
                    break;
                case PsimProxyService.PSIM_PROXY_DIALOG_LOCATION:
                    message.setText(R.string.psim_error_location);
                    break;
            }

            Button btnOk = (Button) rootView.findViewById(R.id.button1);
            btnOk.setText(R.string.psim_dialog_ok);
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(activity != null) {
                        // The location dialog first opens the system settings screen; in every
                        // case the host is then finished.
                        if(dialogId == PsimProxyService.PSIM_PROXY_DIALOG_LOCATION) {
                            // 設定画面へ
                            Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                            startActivity(intent);
                        }
                        activity.closeActivity();
                    }
                }
            });


            // Dialog枠内の横長ボタンの2個目はつかわない
            Button btnNg = (Button) rootView.findViewById(R.id.button2);
            
            // INVISIBLE hides the button but keeps its space in the layout, unlike GONE.
            btnNg.setVisibility(View.INVISIBLE);

            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.MyAlertDialogStyle));
            builder.setView(rootView);

            return builder.create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Runs whenever the dialog goes away, including after OK has already finished the
            // host.
            super.onDismiss(dialog);
            if(activity != null) {
                activity.closeActivity();
            }
        }

    }

    /** Log tag@PSP service. **/
    private static final String LOG_TAG = "psimproxy.app";
}
