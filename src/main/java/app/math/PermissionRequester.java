package app.math;

import java.util.ArrayList;

public final class PermissionRequester
{

    public final androidx.activity.result.d permissionLauncher;
    public final androidx.activity.result.d settingsLauncher;
    public final e.n_2 activity;
    public Runnable onDenied;
    public Runnable onGranted;
    public String pendingTarget;
    public String permissions[] = {
        "android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"
    };
    public final ArrayList missingPermissions = new ArrayList();

    /**
     * Rebuilds missingPermissions on each call. When all are held, onGranted runs and the result
     * is true. Otherwise the request is launched for the missing ones and the result is false. An
     * exception counts as not granted and launches with whatever was collected.
     */
    public final boolean requestMissing()
    {
        boolean flag = true;
        try
        {
            missingPermissions.clear();
            for (String s : permissions)
            {
                if (u.e_2.a(activity, s) != 0)
                {
                    missingPermissions.add(s);
                }
            }
            if (missingPermissions.size() != 0)
            {
                flag = false;
            }
        }
        catch (Exception exception)
        {
            flag = false;
        }
        if (flag)
        {
            Runnable runnable = onGranted;
            if (runnable != null)
            {
                runnable.run();
            }
        } else
        {
            permissionLauncher.a((String[]) missingPermissions.toArray(new String[0]));
        }
        return flag;
    }

    /**
     * Null as keeps the default camera and storage list; onGranted may be null.
     */
    public PermissionRequester(e.n_2 activity1, String as[], Runnable runnable)
    {
        activity = activity1;
        if (as != null)
        {
            permissions = as;
        }
        onGranted = runnable;
        permissionLauncher = (androidx.activity.result.d) activity1.A(new c.f_2(), new g0.c_2(this));
        settingsLauncher = (androidx.activity.result.d) activity1.A(new c.g_2(), new com.google.android.material.datepicker.i_2(this, 7));
    }

    /**
     * Stores the target before checking; the result is true only when every permission is already
     * granted.
     */
    public final boolean requestFor(String s)
    {
        pendingTarget = s;
        return requestMissing();
    }
}
