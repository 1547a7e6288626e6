/*
 * Asks the user for one runtime permission named in the launching intent, then closes itself.
 * onCreate reads the permission name and request code. onResume either shows a rationale dialog
 * built from the global config or requests the permission at once. onRequestPermissionsResult
 * finishes the activity whatever the answer was.
 */
package com.velledex.cacheengine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.PermissionRequestDialogConfig;
import com.velledex.utilities.logging.MoboLogger;

import app.core.R;
import java.util.Arrays;

import androidx.core.app.ActivityCompat;

import org.slf4j.Logger;

public class SimplePermissionRequestActivity
        extends Activity
        implements ActivityCompat.OnRequestPermissionsResultCallback {

    public static final Logger logger = MoboLogger.INSTANCE.getLogger(SimplePermissionRequestActivity.class.getSimpleName());

    public String permission;
    public int requestId;

    public void requestPermission() {
        logger.warn("WIFIBOOSTSCAN: user enabled");
        // requestId is sent as the request code, so it comes back as requestCode in
        // onRequestPermissionsResult.
        ActivityCompat.requestPermissions(SimplePermissionRequestActivity.this, new String[]{permission}, requestId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.permission_request_dialog);

        final Intent intent = getIntent();
        this.permission = intent.getStringExtra("permission");
        // Without a requestId extra the request code is 0.
        this.requestId = intent.getIntExtra("requestId", 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        logger.warn("onRequestPermissionsResult: requestCode={}, permissions={}, grantResults={}",
                    requestCode, Arrays.toString(permissions), Arrays.toString(grantResults));

        // After permission request, we need finish the permission request activity
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a permission extra nothing is requested and nothing here finishes the activity.
        if ((permission != null)) {
            final PermissionRequestDialogConfig config
                    = MoboConfigInstance.get().getGlobal().getPermissionRequestDialogConfig(permission);

            // The rationale dialog appears only when the system says a rationale should be shown
            // and the config has an entry for this permission. In every other case, including a
            // missing entry, the request goes out at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission) && config != null) {
                AlertDialog alertDialog = new AlertDialog.Builder(SimplePermissionRequestActivity.this)
                        .setTitle(config.getPermissionRequestDialogTitle())
                        .setMessage(config.getPermissionRequestDialogRationale())
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Here the permission is requested only after the user taps OK.
                                requestPermission();
                            }
                        })
                        .create();
                alertDialog.show();
            } else {
                requestPermission();
            }
        }
    }
}
