/*
 * AppIdResolver that maps a package name to its Linux UID through the Android PackageManager.
 */
package app.di;

import android.content.pm.PackageManager;

import com.velledex.utilities.exceptions.NotFoundException;

import app.cache.handler.AppIdResolver;

public class PackageUidResolver implements AppIdResolver {
    public final PackageManager packageManager;

    public PackageUidResolver(PackageManager packageManager) {
        this.packageManager = packageManager;
    }

    @Override
    public int resolveAppId(String appPackageName) throws NotFoundException {
        try {
            // The UID is read from the package's applicationInfo. The GET_META_DATA flag only
            // widens what getPackageInfo loads.
            return packageManager.getPackageInfo(appPackageName, PackageManager.GET_META_DATA).applicationInfo.uid;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package becomes the app's own NotFoundException, with the platform
            // exception kept as its cause.
            throw new NotFoundException(e);
        }
    }

}
