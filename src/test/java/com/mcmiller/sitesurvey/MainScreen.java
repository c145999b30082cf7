/*
 * Builds the intent the main screen expects from the splash and starts it under Robolectric.
 * handOver puts the licence extras on it, and start patches the shadow package's signatures. start
 * then runs the whole lifecycle with setup and idles the main looper before returning the
 * controller. Tests call start before looking up any view, and call idle after any action that
 * posts work.
 */
package com.mcmiller.sitesurvey;

import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;

import com.pelsavik.android.tss.TSSActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** Starts the main screen as the splash hands it over after its licence check, for the tests. */
final class MainScreen {
    private MainScreen() {
    }

    /** The splash's hand-over extras; -1 days remaining means no expiry notice. */
    static Intent handOver(String activationKey, boolean trial, int daysRemaining) {
        // Every call uses the same fixed computer key; only the activation key, licence type and
        // days remaining vary between tests.
        return new Intent(RuntimeEnvironment.getApplication(), TSSActivity.class)
                .putExtra("activationKey", activationKey)
                .putExtra("computerKey", "COMPUTER-KEY")
                .putExtra("LicenseType", trial)
                .putExtra("DaysRemaining", daysRemaining);
    }

    static ActivityController<TSSActivity> start() {
        return start(handOver("ACTIVATION-KEY", false, -1));
    }

    static ActivityController<TSSActivity> start(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // An installed package has a signing list; Robolectric's has none.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[0];
        ActivityController<TSSActivity> controller = Robolectric.buildActivity(TSSActivity.class, intent).setup();
        idle();
        return controller;
    }

    /**
     * Makes five passes over the tasks due now; the looper clock is never advanced, so work posted
     * with a delay stays queued until a test moves looper time itself.
     */
    static void idle() {
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
        }
    }
}
