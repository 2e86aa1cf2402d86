/*
 * Shows a bundled HTML page of legal notices in a WebView, inside an activity whose action-bar up
 * arrow simply closes it.
 */
package com.dorravio.simchanger.app;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebView;

import com.dorravio.simchanger.DcmLog;
import com.dorravio.simchanger.R;

public class LegalNoticesActivity extends AppCompatActivity {

    boolean debug = false;

    private WebView webView = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        if (debug)DcmLog.debug("psimproxy.app","LegalNoticesActivity.onCreate");

        super.onCreate(savedInstanceState);

        // With the up arrow enabled, pressing it reaches onOptionsItemSelected as
        // android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.legal_notices);

        webView = (WebView)findViewById(R.id.legal_notices);

        webView.loadUrl("file:///android_asset/legal_notices.html");



    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false for other items leaves them to the framework's default handling.
        boolean ret = false;
        switch (item.getItemId()) {
            case android.R.id.home: // common back
                // Closing returns to whichever activity started this one, rather than launching a
                // parent screen.
                finish();
                ret = true;
                break;
            default:
                break;
        }

        return ret;
    }


}
