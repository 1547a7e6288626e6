package com.velledex.cacheengine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.agent.ResponseListener;

/**
 * Receives package install and removal broadcasts (data scheme "package") and hands the package
 * name and its uid to the subclass. The event bus is the one the owning service registers its
 * listeners on.
 */
public abstract class PackageStateListener extends BroadcastReceiver {

    public final ResponseListener eventBus;

    public PackageStateListener(ResponseListener eventBus) {
        this.eventBus = eventBus;
    }

    public abstract void onPackageAdded(String pkg, int uid);

    public abstract void onPackageRemoved(String pkg, int uid);

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        if (data == null) {
            return;
        }
        String pkg = data.getSchemeSpecificPart();
        int uid = intent.getIntExtra(Intent.EXTRA_UID, -1);
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            onPackageAdded(pkg, uid);
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
            onPackageRemoved(pkg, uid);
        }
    }
}
