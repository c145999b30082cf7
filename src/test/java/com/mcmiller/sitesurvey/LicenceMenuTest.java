/*
 * Tests the main screen's licence menu (product info, update, renew, unregister, exit) and its
 * expiry notices. Each test either fills in the LicenseManager singleton through licensed() or
 * starts the main screen with hand-over extras, then clicks a menu item. The until() helper polls:
 * it idles the main looper and moves every started intent into the started list, until a condition
 * holds or about ten seconds pass. Confirmation and message screens are real MessageActivity
 * instances, built from the intents the main screen sent; their answers are fed back with
 * receiveResult. A local LicenseServer answers the network calls, and its calls list shows which
 * endpoints were hit.
 */
package com.mcmiller.sitesurvey;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.widget.TextView;

import com.pelsavik.android.mcmlibs.InformationActivity;
import com.pelsavik.android.mcmlibs.MessageActivity;
import com.pelsavik.android.mcmlibs.qlm.QlmWebViewActivity;
import com.pelsavik.android.tss.TSSActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.device.LicensedActivity;
import app.splash.LicenseManager;
import licenseserver.LicenseServer;
import product.ProductInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's licence menu and expiry notices, begun behind the licence check. */
@RunWith(RobolectricTestRunner.class)
public class LicenceMenuTest {
    /**
     * Read when the test instance is built, before setUp replaces it, so tearDown can restore the
     * original address.
     */
    private final String defaultBaseUrl = LicenseManager.baseUrl;
    private LicenseServer server;
    /**
     * Built up by collect(), which drains the activity's started queue. Once drained, intents can
     * only be read from here.
     */
    private TSSActivity tss;
    /** Every screen the main screen started, in order. */
    private final List<Intent> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // These statics would otherwise carry one test's licence, first-launch flag or pending
        // action into the next test.
        LicenseManager.instance = null;
        LicensedActivity.firstLaunch = false;
        LicensedActivity.pendingAction = 0;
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
    public void productInformationShowsTheHandedOverLicence() {
        // The info screen is built from the intent the menu launched, so it shows exactly what the
        // main screen passed on.
        tss = MainScreen.start(MainScreen.handOver("KEY-123", false, 100)).get();
        shadowOf(tss).clickMenuItem(R.id.menu_ProductInfo);

        ShadowActivity.IntentForResult request = shadowOf(tss).getNextStartedActivityForResult();
        assertEquals(InformationActivity.class.getName(), request.intent.getComponent().getClassName());
        Activity info = Robolectric.buildActivity(InformationActivity.class, request.intent).setup().get();
        assertEquals("KEY-123", text(info, R.id.textKey));
        assertEquals("COMPUTER-KEY", text(info, R.id.textComputerKey));
        assertEquals(LocalDate.now().plusDays(100).toString(), text(info, R.id.textSupportDate));
        assertEquals("100", text(info, R.id.textDaysRemaining));
    }

    @Test
    public void checkForUpdateShowsThatThereIsNoNewerVersion() throws Exception {
        licensed(30);
        shadowOf(tss).clickMenuItem(R.id.menu_Update);

        // With a validated licence, only the latest-version endpoint is called; the server reports
        // nothing newer.
        until(() -> messages().contains("There are no updates available for this app."));
        assertEquals(List.of("GetLatestVersionHttp"), server.calls);
    }

    @Test
    public void acceptingTheUpdatePromptDownloadsTheApkAndHandsItToThePackageInstaller() throws Exception {
        licensed(30);
        // Version 2.0 is newer than the 1.0 that licensed() sets in the product info, so the
        // new-version prompt applies.
        LicenseManager.getInstance().latestVersion = "2.0";
        LicenseManager.getInstance().latestVersionUrl = "http://127.0.0.1:9/SiteSurvey-2.0.apk";
        acceptUpdatePrompt();

        ShadowDownloadManager downloads = shadowOf(tss.getSystemService(DownloadManager.class));
        // The download request is made asynchronously, hence the polling. Marking it successful
        // lets the main screen go on to the install step.
        until(() -> downloads.getRequestCount() == 1);
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("http://127.0.0.1:9/SiteSurvey-2.0.apk", request.getUri().toString());
        // The file name is built from the app's name and the new version, in the public Download
        // folder.
        assertTrue(request.getDestination().getPath().endsWith("/Download/MCMTestSiteSvy_2.0.apk"));
        // The APK is handed to the installer through a content URI under the app's provider
        // authority, with the package-archive MIME type.
        until(() -> started.stream().anyMatch(i -> Intent.ACTION_VIEW.equals(i.getAction())));
        Intent install = started.stream().filter(i -> Intent.ACTION_VIEW.equals(i.getAction())).findFirst().get();
        assertEquals("content://com.mcmiller.sitesurvey.provider/files/Download/MCMTestSiteSvy_2.0.apk",
                install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void anUpdateDownloadRemovedFromItsNotificationEndsTheProgressDialog() throws Exception {
        licensed(30);
        LicenseManager.getInstance().latestVersion = "2.0";
        LicenseManager.getInstance().latestVersionUrl = "http://127.0.0.1:9/SiteSurvey-2.0.apk";
        acceptUpdatePrompt();

        DownloadManager manager = tss.getSystemService(DownloadManager.class);
        until(() -> shadowOf(manager).getRequestCount() == 1);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Removing the download, as a tap on its notification would, must close the progress
        // dialog even though the download never completed.
        manager.remove(0);
        until(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void acceptingTheUpdatePromptWithoutAnApkAddressShowsThatTheAddressIsNotValid() throws Exception {
        licensed(30);
        // An address that does not end in .apk is rejected before any download: the message quotes
        // it, and no request reaches the DownloadManager.
        LicenseManager.getInstance().latestVersionUrl = "http://127.0.0.1:9/SiteSurvey-2.0.html";
        acceptUpdatePrompt();

        until(() -> messages().contains(tss.getString(R.string.invalid_download_url)
                + "\n\n'http://127.0.0.1:9/SiteSurvey-2.0.html'"));
        assertEquals(0, shadowOf(tss.getSystemService(DownloadManager.class)).getRequestCount());
    }

    @Test
    public void renewSupportOpensTheRenewPageAndChecksAgainOnItsClose() throws Exception {
        licensed(30);
        shadowOf(tss).clickMenuItem(R.id.menu_Renew);

        // Renew opens the web page screen. Closing it sends its result back, and the main screen
        // then reports that support was not extended.
        until(() -> started.stream().anyMatch(i -> QlmWebViewActivity.class.getName().equals(i.getComponent().getClassName())));
        Intent page = started.get(started.size() - 1);
        assertEquals("Renew Support", page.getStringExtra("Title"));
        Activity web = Robolectric.buildActivity(QlmWebViewActivity.class, page).setup().get();
        web.findViewById(R.id.btnClose).performClick();
        assertTrue(web.isFinishing());

        shadowOf(tss).receiveResult(page, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        until(() -> messages().contains("Support days not extended"));
    }

    @Test
    public void renewSupportWithHalfAYearLeftAsksBeforeOpeningTheRenewPage() throws Exception {
        // With 200 days of support left, the main screen asks for confirmation before opening the
        // renew page. With 30 days it does not ask.
        licensed(200);
        shadowOf(tss).clickMenuItem(R.id.menu_Renew);

        until(() -> messages().stream().anyMatch(m -> m.startsWith(tss.getString(R.string.support_days_left))));
        answer(R.id.btnOK, messages().get(0));
        until(() -> started.stream().anyMatch(i -> QlmWebViewActivity.class.getName().equals(i.getComponent().getClassName())));
    }

    @Test
    public void unregisterAsksTheServerToReleaseAndShowsItsRefusal() throws Exception {
        licensed(30);
        shadowOf(tss).clickMenuItem(R.id.menu_Unregister);
        // The server refuses the release, the error message is shown, and the main screen keeps
        // running.
        answer(R.id.btnOK, tss.getString(R.string.sure_unreg));

        until(() -> messages().stream().anyMatch(m -> m.startsWith(tss.getString(R.string.error_occurred_unregister))));
        assertEquals(List.of("ReleaseLicenseHttp"), server.calls);
        assertFalse(tss.isFinishing());
    }

    @Test
    public void exitAsksFirstThenFinishes() throws Exception {
        licensed(30);
        // The menu click alone does not finish; only the OK answer to the confirmation does.
        shadowOf(tss).clickMenuItem(R.id.menu_Exit);
        assertFalse(tss.isFinishing());
        answer(R.id.btnOK, tss.getString(R.string.sure_exit));

        assertTrue(tss.isFinishing());
    }

    @Test
    public void checkForUpdateWithALicenceNotYetValidatedShowsTheServersRefusal() throws Exception {
        licensed(30);
        // An unvalidated licence makes the update check call the validate endpoint first. Its
        // refusal stops the check before the latest-version call.
        LicenseManager.getInstance().validated = false;
        shadowOf(tss).clickMenuItem(R.id.menu_Update);

        until(() -> messages().contains("Could not validate your license."));
        assertEquals(List.of("ValidateLicenseHttp"), server.calls);
    }

    @Test
    public void theHandOverIsShownThenATrialNearItsEndIsNoticedUntilTheUserAsksNotToBeToldAgain() throws Exception {
        // firstLaunch makes the main screen show the ActivationResult text from the hand-over.
        LicensedActivity.firstLaunch = true;
        tss = MainScreen.start(MainScreen.handOver("KEY-123", true, 5)
                .putExtra("ActivationResult", "Your license expires in 5 days.")).get();
        until(() -> messages().contains("Your license expires in 5 days."));
        press(started.get(started.size() - 1), R.id.btnOK, false);

        until(() -> messages().stream().anyMatch(m -> m.startsWith("Your trial will expire in 5 days.")));
        // Ticking the option on the trial notice asks not to be told again. The second start then
        // shows no message at all, even with four days left.
        press(started.get(started.size() - 1), R.id.btnOK, true);

        LicensedActivity.firstLaunch = true;
        started.clear();
        tss = MainScreen.start(MainScreen.handOver("KEY-123", true, 4)).get();
        collect();
        assertEquals(List.of(), messages());
    }

    /**
     * What a successful splash leaves behind: the licence manager's fields from the server's signed
     * reply (a permanent licence of product 5, version 1.0, with support for the given days), and
     * the main screen started with the hand-over extras and location permission granted.
     */
    private void licensed(int supportDays) {
        // Sets the fields the main screen reads from the licence manager. They are filled in
        // before it is started, and the location permission is granted after.
        LicenseManager lm = LicenseManager.getInstance();
        lm.activationKey = "ACTIVATION-KEY";
        lm.pcKey = "COMPUTER-KEY";
        lm.computerId = "00000000";
        lm.status = 2;
        lm.maintenanceDate = new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(supportDays));
        ProductInfo product = new ProductInfo();
        product.productId = 5;
        product.majorVersion = 1;
        product.minorVersion = 0;
        lm.productInfo = product;
        lm.validated = true;
        // The location permission is granted only after start, so any request made during start
        // sees it as not yet granted.
        tss = MainScreen.start().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Queues the app's new-version prompt as the update check does, and answers Yes to it. */
    private void acceptUpdatePrompt() throws InterruptedException {
        // Queues the new-version prompt directly, so the test does not depend on a server reply.
        LicensedActivity.showUpdateDialog(tss, true, false);
        until(() -> messages().stream().anyMatch(m -> m.startsWith(tss.getString(R.string.new_version_available))));
        // The prompt is the last screen started; OK accepts the update.
        press(started.get(started.size() - 1), R.id.btnOK, false);
    }

    /** Opens the confirm dialog the main screen asked for, presses a button and hands the answer back. */
    private void answer(int button, String question) {
        // Confirmations are started for a result, so they are read from the for-result queue,
        // which collect() does not drain.
        ShadowActivity.IntentForResult request = shadowOf(tss).getNextStartedActivityForResult();
        assertEquals(question, request.intent.getStringExtra("Message"));
        press(request.intent, button, false);
    }

    /** Opens a queued message the main screen launched, presses a button (ticking its option) and hands the answer back. */
    private void press(Intent message, int button, boolean tickOption) {
        // A real MessageActivity runs the intent, so button and option handling are the library's
        // own. The result reaches the main screen's onActivityResult through receiveResult.
        Activity dialog = Robolectric.buildActivity(MessageActivity.class, message).setup().get();
        if (tickOption) {
            dialog.findViewById(R.id.checkOption).performClick();
        }
        dialog.findViewById(button).performClick();
        shadowOf(tss).receiveResult(message, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        MainScreen.idle();
    }

    /**
     * Message texts in start order; screens other than MessageActivity are skipped.
     */
    private List<String> messages() {
        List<String> messages = new ArrayList<>();
        for (Intent intent : started) {
            if (MessageActivity.class.getName().equals(intent.getComponent().getClassName())) {
                messages.add(intent.getStringExtra("Message"));
            }
        }
        return messages;
    }

    private void collect() {
        Intent next;
        while ((next = shadowOf(tss).getNextStartedActivity()) != null) {
            started.add(next);
        }
    }

    /**
     * Polls up to 200 rounds of 50 ms, about ten seconds, collecting new screens each round. It
     * checks once more at the end and fails if the condition never held.
     */
    private void until(BooleanSupplier done) throws InterruptedException {
        collect();
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            collect();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
