package com.velledex.cacheengine.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.velledex.cacheengine.MelvinorContextRegistry;

import app.entity.StorageService;

import javax.inject.Inject;

/**
 * Settings entry whose dialog shows the installed version and the size of the object store.
 */
public class VersionDialogPreference extends DialogPreference {

    @Inject public StorageService objectStoreManager;

    public VersionDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        MelvinorContextRegistry.INSTANCE.getMelvinorContext(getContext().getApplicationContext()).inject(this);
        String version;
        try {
            version = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "unknown";
        }
        builder.setMessage("Version " + version + "\nDatabase size " + objectStoreManager.getSize() + " bytes");
        builder.setNegativeButton(null, null);
    }
}
