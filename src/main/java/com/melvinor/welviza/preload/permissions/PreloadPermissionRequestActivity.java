/*
 * Reuses the base permission request activity and overrides getLayoutResId to return the
 * permission_request_dialog layout.
 */
package com.melvinor.welviza.preload.permissions;

import com.melvinor.boost.valrovo.R;
import com.velledex.cacheengine.permissions.PermissionRequestActivity;

public class PreloadPermissionRequestActivity extends PermissionRequestActivity {

    @Override
    public int getLayoutResId() {
        return R.layout.permission_request_dialog;
    }

}
