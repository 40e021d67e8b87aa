/*
 * Reports whether an installed package is in the stopped state, using the Play services package
 * manager wrapper; an unknown package counts as not stopped.
 */
package app.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.wrappers.Wrappers;

public abstract class PackageChecks {
    public static boolean isPackageStopped(Context context, String packageName) {
        "com.google.android.gms".equals(packageName);
        try {
            ApplicationInfo appInfo = Wrappers.packageManager(context).getApplicationInfo(packageName, 0);
            // FLAG_STOPPED is the platform bit marking a stopped application.
            return (appInfo.flags & ApplicationInfo.FLAG_STOPPED) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

}
