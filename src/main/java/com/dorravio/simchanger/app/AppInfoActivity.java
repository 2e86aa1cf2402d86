/*
 * Shows the app's version name, read from the package manager, in a text view, and closes when the
 * new-version button is pressed.
 */
package com.dorravio.simchanger.app;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorravio.simchanger.DcmLog;
import com.dorravio.simchanger.R;

/**
 * App infoを表示するクラス
 * 
 */

public class AppInfoActivity extends Activity implements View.OnClickListener {

    /** デバグログフラグ. */
    boolean debugLogging = false;

    /** New Version Globe Button. */
    private Button newVersionButton;

    /** Application バージョン テキストビュー. */
    private TextView versionView;

    @Override
    public void onCreate(Bundle savedInstanceState) { 
    	if (debugLogging) {
    		DcmLog.debug(LOG_TAG, "AppInfoActivity.onCreate:");
    	}
    	Resources res = getResources();
    	// A screen_size_type resource of 1 locks the screen to portrait; the check is made before
    	// super.onCreate.
    	boolean onTablet = res.getInteger(R.integer.screen_size_type) == 1;
    	
    	super.onCreate(savedInstanceState);
    	if (onTablet) {
    		// 縦画面に固定する
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	}
    	// The layout must be set before the findViewById calls below, which look up views inside
    	// it.
    	setContentView(R.layout.app_info);
    	
        // Empty text is shown when the version cannot be read.
        String versionName = AppInfoActivity.getVersionName(this);
        newVersionButton = (Button)findViewById(R.id.button_new_version);
        versionView = (TextView)findViewById(R.id.info_app_version);
        versionView.setText(versionName);

        newVersionButton.setOnClickListener(this);

    }

    @Override
    protected void onDestroy() {
    	if (debugLogging) {
    		DcmLog.debug(LOG_TAG, "AppInfoActivity.onDestroy:");
    	}
    	super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Only the new-version button is handled, and it just finishes this activity.
        if (v == newVersionButton) {
            finish();
        }
    }

    /**
     * Application のバージョンを取得する
     *
     */
    public static String getVersionName(Context context){
        // Looks up this app's own package with no extra flags. If the lookup throws
        // NameNotFoundException, the stack trace is printed and the empty string is returned.
        PackageManager pm = context.getPackageManager();
        String versionName = "";
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /** Log tag@PSP service. **/
    private static final String LOG_TAG = "psimproxy.app";
}
