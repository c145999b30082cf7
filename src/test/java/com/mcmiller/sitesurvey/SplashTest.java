/*
 * Drives the splash activity under Robolectric against a local LicenseServer, checking what it
 * shows, which permissions it requests and how its licence check ends. Each test clears the
 * LicenseManager singleton and points its base URL at a fresh server, and tearDown restores both
 * so no test inherits another's state. start builds the activity, answers its permission request
 * with one result for every permission and runs the main looper. The "Message" extras of the
 * activities it then starts are gathered into shown. until polls with sleeps, because the licence
 * work finishes off the main thread.
 */
package com.mcmiller.sitesurvey;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.View;

import com.pelsavik.android.tss.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.splash.LicenseManager;
import licenseserver.LicenseServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start: the splash screen, the permissions it asks, and its licence decision. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    /**
     * Read when the test object is built, before setUp replaces it, so tearDown can put the
     * original back.
     */
    private final String defaultBaseUrl = LicenseManager.baseUrl;
    private LicenseServer server;
    private SplashActivity splash;
    /**
     * Messages in the order the splash started their activities; only the retry test clears it
     * between steps.
     */
    private final List<String> shown = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Clearing the singleton keeps a manager built by an earlier test from being reused.
        LicenseManager.instance = null;
        server = new LicenseServer();
        LicenseManager.baseUrl = server.baseUrl();
    }

    @After
    public void tearDown() {
        server.close();
        LicenseManager.baseUrl = defaultBaseUrl;
        LicenseManager.instance = null;
    }

    @Test
    public void showsTheSplashAndAsksForItsPermissions() {
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertEquals(View.VISIBLE, splash.findViewById(R.id.textSplashTitle).getVisibility());
        // Before any permission answer arrives, the retry button stays hidden.
        assertEquals(View.GONE, splash.retryButton.getVisibility());
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // The order counts: assertArrayEquals compares the arrays element by element.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
    }

    @Test
    public void deniedPermissionsShowTheRetryButton() {
        start(PackageManager.PERMISSION_DENIED);

        assertEquals(View.VISIBLE, splash.retryButton.getVisibility());
        // A denial shows the retry button without starting any message screen.
        assertEquals(List.of(), shown);
    }

    @Test
    public void withNoStoredLicenceTheFirstStepShowsNoLicenceFound() throws Exception {
        start(PackageManager.PERMISSION_GRANTED);

        until(() -> shown.contains("No License Found"));
        assertEquals(View.VISIBLE, splash.retryButton.getVisibility());
        // With nothing stored, the check ends before the server is contacted.
        assertEquals(List.of(), server.calls);
    }

    @Test
    public void theServersRefusalIsShownAndRetryAsksAgain() throws Exception {
        // The stored licence does not verify, so the app turns to the server, which refuses it.
        storeLicence();
        start(PackageManager.PERMISSION_GRANTED);

        until(() -> shown.contains("Invalid response from server"));
        assertEquals(List.of("ValidateLicenseHttp"), server.calls);
        assertEquals(View.VISIBLE, splash.retryButton.getVisibility());

        // Emptying the list makes the next until wait for a new message rather than find the first
        // one.
        shown.clear();
        splash.retryButton.performClick();
        // The button hides as soon as it is clicked, before the second check has answered.
        assertEquals(View.GONE, splash.retryButton.getVisibility());
        until(() -> shown.contains("Invalid response from server"));
        assertEquals(List.of("ValidateLicenseHttp", "ValidateLicenseHttp"), server.calls);
        assertEquals(View.VISIBLE, splash.retryButton.getVisibility());
    }

    @Test
    public void offlineWithoutAValidLicenceShowsTheAlert() throws Exception {
        storeLicence();
        Application app = RuntimeEnvironment.getApplication();
        // A null active network makes the device look offline, so the server must see no call.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        start(PackageManager.PERMISSION_GRANTED);

        // Matched by prefix because the alert's text goes on past this sentence.
        until(() -> shown.stream().anyMatch(m -> m.startsWith("Not connected to internet and no valid license was found.")));
        assertEquals(View.VISIBLE, splash.retryButton.getVisibility());
        assertEquals(List.of(), server.calls);
    }

    /** A licence from an earlier activation whose signature does not verify. */
    private static void storeLicence() {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the licence is stored before start builds the activity.
        app.getSharedPreferences(app.getPackageName(), 0).edit().putString("QlmLicense", Launch.STORED_LICENSE).commit();
    }

    /** Starts the splash and answers its permission request as the user would. */
    private void start(int answer) {
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // Granting in the shadow application as well means later permission checks by the app also
        // report them as granted.
        if (answer == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // Every permission gets the same answer: two requested permissions give an array of two
        // identical results.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, answer);
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // Runs the work the result handler posted, so the first messages can be collected at once.
        ShadowLooper.idleMainLooper();
        collectMessages();
    }

    private void collectMessages() {
        Intent next;
        // getNextStartedActivity removes each intent as it returns it, so nothing is counted
        // twice; intents without a message are dropped.
        while ((next = shadowOf(splash).getNextStartedActivity()) != null) {
            if (next.hasExtra("Message")) {
                shown.add(next.getStringExtra("Message"));
            }
        }
    }

    private void until(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 50 ms, about ten seconds, each idling the looper and gathering
        // messages; it stops as soon as the condition holds.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            collectMessages();
        }
        // Checked once more, so a timeout fails the test rather than letting it pass.
        assertTrue(done.getAsBoolean());
    }
}
