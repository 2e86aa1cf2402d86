/*
 * Displays the precaution layout with an up arrow that starts the top screen with CLEAR_TOP,
 * removing activities above an existing top screen in the task instead of only closing this one.
 */
package com.dorravio.simchanger.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.dorravio.simchanger.R;

public class PrecautionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_precaution);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(this, PsimProxyTopActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // finish is not called here; this activity goes away only if CLEAR_TOP clears it
                // above an existing top screen.
                startActivity(intent);
                ret = true;
                break;
            default:
                break;
        }

        return ret;
    }
}
