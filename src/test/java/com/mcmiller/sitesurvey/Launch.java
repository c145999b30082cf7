/*
 * Starts the app's launcher activity under Robolectric against a local licence server and prints
 * what happens, for reading by hand rather than for asserting. start() opens the server and points
 * LicenseManager at it. run() stores a licence whose signature does not verify, resolves and
 * starts the launcher activity, grants any permission it asks for, and gives background work about
 * ten seconds before printing again. print() and printView() walk the decor view and list the
 * visible views that have an id or text, then the latest toast and every screen started.
 */
package com.mcmiller.sitesurvey;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import app.splash.LicenseManager;
import licenseserver.LicenseServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: launches the manifest's launcher activity in Robolectric, with the
 * licence-server stand-in on loopback, grants the permissions it asks for, and prints what its
 * screen shows (visible texts and view ids), the toasts and the screens it starts. The device holds
 * a licence from an earlier activation whose signature does not verify, so the splash asks the
 * server. Run alone with -Dtest=Launch; the normal test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /**
     * try-with-resources closes the server even if run() throws. The call list is printed only
     * after a run that completes.
     */
    @Test
    public void start() throws Exception {
        try (LicenseServer server = new LicenseServer()) {
            // baseUrl is static and is not restored here, which matters only if other tests share
            // this process.
            LicenseManager.baseUrl = server.baseUrl();
            run();
            System.out.println("== the licence server stand-in was asked: " + server.calls);
        }
    }

    /** A stored licence whose enveloped signature is well formed but does not verify. */
    public static final String STORED_LICENSE = "<QuickLicenseManager><activationKey>STORED-KEY</activationKey>"
            + "<Signature xmlns=\"http://www.w3.org/2000/09/xmldsig#\"><SignedInfo>"
            + "<CanonicalizationMethod Algorithm=\"http://www.w3.org/TR/2001/REC-xml-c14n-20010315\"/>"
            + "<SignatureMethod Algorithm=\"http://www.w3.org/2000/09/xmldsig#rsa-sha1\"/>"
            + "<Reference URI=\"\"><Transforms><Transform Algorithm=\"http://www.w3.org/2000/09/xmldsig#enveloped-signature\"/>"
            + "</Transforms><DigestMethod Algorithm=\"http://www.w3.org/2000/09/xmldsig#sha1\"/><DigestValue>AAAA</DigestValue>"
            + "</Reference></SignedInfo><SignatureValue>" + java.util.Base64.getEncoder().encodeToString(new byte[256])
            + "</SignatureValue></Signature></QuickLicenseManager>";

    private void run() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the licence is stored before the activity reads it at
        // start. The file is named after the package, and the key is QlmLicense.
        app.getSharedPreferences(app.getPackageName(), 0).edit().putString("QlmLicense", STORED_LICENSE).commit();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // The launcher is resolved from the manifest rather than named in code. If the manifest
        // declares none, info is null and the next line throws.
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        System.out.println("== launcher: " + info.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(cls, main).setup().get();
        print(activity, "after start");

        // Only the most recent permission request is answered, and every permission in it is
        // granted.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            System.out.println("== asks for: " + String.join(", ", request.requestedPermissions));
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        // 50 rounds of a 100 ms looper idle plus a 100 ms sleep give the network and background
        // work about ten seconds of real time to finish.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        print(activity, "after the permissions were granted");
    }

    static void print(Activity activity, String when) {
        System.out.println("== screen " + when + ": " + activity.getClass().getSimpleName());
        printView(activity, activity.getWindow().getDecorView(), "  ");
        // Only the latest toast is printed, not every toast shown.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        Intent next;
        // Drains the started-activity queue. Each intent is consumed, so a later print() shows
        // only screens started after this one.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("  started: " + next.getComponent() + " " + next.getExtras());
        }
    }

    static void printView(Activity activity, View view, String indent) {
        // A hidden view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                // getResourceEntryName throws for ids that do not come from resources, such as
                // generated ids. The raw number is printed instead.
                id = " #" + activity.getResources().getResourceEntryName(view.getId());
            } catch (Exception ignored) {
                id = " #" + view.getId();
            }
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Views with neither an id nor text are not printed, but their children are still walked
        // one indent deeper.
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + id + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printView(activity, group.getChildAt(i), indent + "  ");
            }
        }
    }
}
