/*
 * Passes the permissions named in the launching intent to the smf services object for a permission
 * request, then logs the outcome and closes. onCreate needs the extras bundle and finishes at once
 * without it. onActivityResult logs the request and result codes, treats result codes 100 and 102
 * as success, and finishes in every case.
 */
package com.melvinor.welviza.preload.permissions;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.melvinor.boost.valrovo.R;
import com.velledex.utilities.logging.MoboLogger;
import com.evdaro.ms.smf.SprintServices;

import java.util.ArrayList;

import org.slf4j.Logger;

public class SmfPermissionActivity extends AppCompatActivity {

    public static final Logger logger = MoboLogger.INSTANCE.getLogger(SmfPermissionActivity.class.getSimpleName());

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        logger.warn("onActivityResult, requestCode: " + requestCode
                + ", resultCode: " + resultCode + ", is data null? " + (data == null));

        if (data != null) {
            data.getIntArrayExtra("smf_permission_results");
        }

        // This choice only affects the log line; finish follows either way.
        if (resultCode == 100
                || resultCode == 102) {
            logger.warn("success.");
        } else {
            logger.warn("not successful");
        }

        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.permission_request_dialog);

        final Bundle extras = getIntent().getExtras();
        // Without extras there is nothing to request, so it returns before reading from the null
        // bundle.
        if (extras == null) {
            logger.error("this activity cannot be called without a bundle");
            finish();
            return;
        }

        // If the key is absent, getStringArrayList returns null, and that null is passed on
        // unchanged.
        final ArrayList<String> missingPermissions = extras.getStringArrayList("missing_permissions");
        // 1111 is the request code; onActivityResult logs the code it gets back but does not check
        // it.
        SprintServices.Companion.get(this).requestPermissions(this, missingPermissions, 1111);
    }
}
