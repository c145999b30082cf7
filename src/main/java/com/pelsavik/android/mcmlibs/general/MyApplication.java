/*
 * Bootstraps the application process and exposes it through static fields. During
 * attachBaseContext it installs secondary dex files from the APK when the VM lacks built-in
 * support, and it stops startup with an exception if that install fails. onCreate then publishes
 * the running instance and its Resources in static fields. Other classes read these through
 * getAppContext, getAppResources and getResString, so those helpers depend on onCreate having
 * already run.
 */
package com.pelsavik.android.mcmlibs.general;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.util.Log;

import java.io.File;

import app.multidex.MultiDexHelper;

public class MyApplication extends Application {
    static public MyApplication instance;
    static public Resources resources;

    @Override
    public final void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        Log.i("MultiDex", "Installing application");
        String message;
        // When the VM loads multidex natively, no install is done and only the message is logged.
        if (MultiDexHelper.vmHasMultidexSupport) {
            message = "VM has multidex support, MultiDex support library is disabled.";
        } else {
            try {
                ApplicationInfo applicationInfo;
                // A RuntimeException from getApplicationInfo is treated the same as a null result.
                // Either case leads to the early return below.
                try {
                    applicationInfo = getApplicationInfo();
                } catch (RuntimeException e) {
                    Log.w("MultiDex",
                            "Failure while trying to obtain ApplicationInfo from Context. Must be running in test mode. Skip patching.",
                            e);
                    applicationInfo = null;
                }
                if (applicationInfo == null) {
                    Log.i("MultiDex",
                            "No ApplicationInfo available, i.e. running on a test Context: MultiDex support library is disabled.");
                    // Returns before the final log line, so "install done" is never logged on a
                    // test Context.
                    return;
                }
                // Loads dex files from the installed APK path (sourceDir), using the app's private
                // data directory (dataDir).
                MultiDexHelper.installFromSource(this, new File(applicationInfo.sourceDir), new File(applicationInfo.dataDir));
                message = "install done";
            } catch (Exception e) {
                Log.e("MultiDex", "MultiDex installation failure", e);
                // Any failure here is rethrown unchecked, which aborts application startup. Only
                // the original exception's message is kept.
                throw new RuntimeException("MultiDex installation failed (" + e.getMessage() + ").");
            }
        }
        Log.i("MultiDex", message);
    }


    static public Context getAppContext() {
        if(instance != null)
            return instance;
        else
            return new MyApplication();
    }

    static public Resources getAppResources() {
        if(resources == null)
            new MyApplication();
        return resources;
    }

    static public String getResString(int id) {
        return getAppResources().getString(id);
    }

    @Override
    public final void onCreate() {
        // Both statics are set before super.onCreate, so code reached from the superclass already
        // sees them.
        instance = this;
        resources = getResources();

        super.onCreate();
    }
}
