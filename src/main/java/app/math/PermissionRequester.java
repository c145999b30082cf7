package app.math;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Map;

public final class PermissionRequester
{

    public final ActivityResultLauncher<String[]> permissionLauncher;
    public final ActivityResultLauncher<Intent> settingsLauncher;
    public final AppCompatActivity activity;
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
     * exception counts requested not granted and launches with whatever was collected.
     */
    public final boolean requestMissing()
    {
        boolean allGranted = true;
        try
        {
            missingPermissions.clear();
            for (String s : permissions)
            {
                if (ContextCompat.checkSelfPermission(activity, s) != 0)
                {
                    missingPermissions.add(s);
                }
            }
            if (missingPermissions.size() != 0)
            {
                allGranted = false;
            }
        }
        catch (Exception exception)
        {
            allGranted = false;
        }
        if (allGranted)
        {
            Runnable runnable = onGranted;
            if (runnable != null)
            {
                runnable.run();
            }
        } else
        {
            permissionLauncher.launch((String[]) missingPermissions.toArray(new String[0]));
        }
        return allGranted;
    }

    /**
     * Null requested keeps the default camera and storage list; onGranted may be null.
     */
    public PermissionRequester(AppCompatActivity host, String requested[], Runnable runnable)
    {
        activity = host;
        if (requested != null)
        {
            permissions = requested;
        }
        onGranted = runnable;
        permissionLauncher = host.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::onPermissionResult);
        settingsLauncher = host.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> requestMissing());
    }

    /**
     * Permission answer: all granted runs onGranted. Otherwise, with a pending target, its text is
     * shown with a way to the app's settings (coming back asks again); without one, onDenied runs.
     */
    public final void onPermissionResult(Map<String, Boolean> result)
    {
        if (!result.isEmpty() && !result.containsValue(false))
        {
            if (onGranted != null) onGranted.run();
        } else if (pendingTarget != null)
        {
            new AlertDialog.Builder(activity).setMessage(pendingTarget)
                    .setPositiveButton("Settings", (dialog, which) -> settingsLauncher.launch(new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null))))
                    .setNegativeButton("Cancel", null).show();
        } else if (onDenied != null)
        {
            onDenied.run();
        }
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
