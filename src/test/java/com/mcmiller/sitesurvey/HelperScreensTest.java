/*
 * Drives the library's helper screens (menu, message, prompt, selection, information, manage-space
 * and barcode scanner), the launcher widget and the USB attach path under Robolectric. Each test
 * builds an activity from the extras its callers send, clicks its views, and reads the result code
 * and result intent back through the shadows. Small helpers start a screen from an intent aimed at
 * it and read a view's text or visibility by id. The scanner tests push synthetic NV21 frames that
 * carry a QR code into the shadow camera's preview callback. UsbStateReceiver keeps a static
 * listener and a detach flag, so an @After step clears both after every test.
 */
package com.mcmiller.sitesurvey;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.usb.UsbManager;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.AlertHelper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelsavik.android.mcmlibs.BarcodeScanner;
import com.pelsavik.android.mcmlibs.InformationActivity;
import com.pelsavik.android.mcmlibs.ManageSpaceActivity;
import com.pelsavik.android.mcmlibs.MenuActivity;
import com.pelsavik.android.mcmlibs.MessageActivity;
import com.pelsavik.android.mcmlibs.PromptActivity;
import com.pelsavik.android.mcmlibs.SelectionActivity;
import com.pelsavik.android.mcmlibs.SentinelService;
import com.pelsavik.android.mcmlibs.usb.UsbStateReceiver;
import com.pelsavik.android.tss.LauncherWidget;
import com.pelsavik.android.tss.SplashActivity;
import com.pelsavik.android.tss.TSSActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.LocalDate;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelperScreensTest {
    /**
     * The Robolectric application, which the intent factories, permission grants and preference
     * checks all use.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The USB test registers the main screen as the static listener and sets the detach flag.
     * Without this reset, later tests would see a listener and flag left over from it.
     */
    @After
    public void forgetUsbListener() {
        UsbStateReceiver.listener = null;
        UsbStateReceiver.deviceDetached = false;
    }

    /**
     * setClass changes the passed Intent itself, so an intent used twice keeps pointing at the
     * same screen. setup() takes the activity through create, start and resume, so its views are
     * laid out before the test reads them.
     */
    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    /**
     * Casts straight to TextView. An id that is not a TextView, or that is missing from the
     * layout, throws rather than returning an empty string.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Reads only the view's own visibility. A visible view inside a hidden parent still counts as
     * shown.
     */
    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    // ---- MenuActivity, as SiteClickListener's "Add Picture" menu sends it ----

    @Test
    public void menuShowsItsItemsReturnsTheTappedOneAndCancelsOnTheBackdrop() {
        // MenuEna has two entries for three items, so the third item tests the default enabled
        // state. MenuRsc gives one icon per item.
        Intent intent = new Intent()
                .putExtra("TitleText", "Add Picture")
                .putExtra("MenuText", new String[] { "Gallery", "Camera", "Video" })
                .putExtra("MenuEna", new boolean[] { true, false })
                .putExtra("MenuRsc", new int[] { R.drawable.photo_square, R.drawable.camera_square, R.drawable.photo_square })
                .putExtra("Vertical", 0);
        // The menu's rows come from a RecyclerView, and all three are laid out because setup() ran
        // a layout pass.
        MenuActivity menu = start(MenuActivity.class, intent);
        assertEquals("Add Picture", text(menu, R.id.textTitle));
        RecyclerView rows = menu.findViewById(R.id.rvMenu);
        assertEquals(3, rows.getChildCount());
        View camera = rows.getChildAt(1);
        assertEquals("Camera", ((TextView) camera.findViewById(R.id.textMenu1)).getText().toString());
        ImageView cameraIcon = camera.findViewById(R.id.imageMenu1);
        // getCreatedFromResId proves the icon was loaded from that drawable resource, not just
        // that some drawable is set.
        assertEquals(R.drawable.camera_square, shadowOf(cameraIcon.getDrawable()).getCreatedFromResId());
        // An item without a MenuEna entry is enabled; the last row has no separator.
        assertTrue(rows.getChildAt(0).isEnabled());
        assertFalse(camera.isEnabled());
        assertTrue(rows.getChildAt(2).isEnabled());
        assertEquals(View.GONE, rows.getChildAt(2).findViewById(R.id.itemSeparator).getVisibility());
        // Vertical 0 places the card at the top.
        assertEquals(0f, ((ConstraintLayout.LayoutParams) menu.findViewById(R.id.RelativeLayout01).getLayoutParams()).verticalBias, 0f);

        // A tap on an item's icon acts as a tap on its row.
        rows.getChildAt(2).findViewById(R.id.imageMenu1).performClick();
        // MenuItem is 1-based: a tap on the row at index 2 returns 3.
        assertTrue(menu.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());
        assertEquals(3, shadowOf(menu).getResultIntent().getIntExtra("MenuItem", 0));

        // The same intent is reused; it still targets MenuActivity because start() set its class.
        // A tap on the backdrop layout cancels with no item chosen.
        MenuActivity other = start(MenuActivity.class, intent);
        other.findViewById(R.id.RelativeLayout03).performClick();
        assertTrue(other.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
    }

    // ---- MessageActivity ----

    @Test
    public void messageShowsTitleImageColoursAndOptionAndReturnsTheAnswer() {
        // As SiteFragment asks "Next Prompt?", with a title, image and colours added.
        Intent intent = AlertHelper.createDialogIntent(app, "Next Prompt?", "Yes", "No", true, "Remember this choice")
                .putExtra("Subject", 4)
                .putExtra("Title", "Survey")
                .putExtra("Image", 1)
                .putExtra("MessageColor", 0xFF112233)
                .putExtra("BackgroundColor", 0xFFEEDDCC);
        // The intent from createDialogIntent is extended with a title, image, colours and Subject.
        // As the next lines assert, Image 1 shows the pass drawable.
        MessageActivity message = start(MessageActivity.class, intent);
        assertEquals("Survey", text(message, R.id.textTitle));
        assertEquals(R.drawable.pass, shadowOf(((ImageView) message.findViewById(R.id.imageTitle)).getDrawable()).getCreatedFromResId());
        assertEquals("Next Prompt?", text(message, R.id.textMessage));
        assertEquals(0xFF112233, ((TextView) message.findViewById(R.id.textMessage)).getCurrentTextColor());
        // The background colour is applied to the button row as a ColorDrawable.
        assertEquals(0xFFEEDDCC, ((ColorDrawable) message.findViewById(R.id.btnRow).getBackground()).getColor());
        assertEquals("Yes", text(message, R.id.btnOK));
        assertEquals("No", text(message, R.id.btnCancel));
        assertTrue(shown(message, R.id.optionLayout));
        assertEquals("Remember this choice", text(message, R.id.txtOption));

        // The option is ticked before OK, so the answer carries OptionChecked true together with
        // ShowOption.
        message.findViewById(R.id.checkOption).performClick();
        message.findViewById(R.id.btnOK).performClick();
        assertTrue(message.isFinishing());
        Intent answer = shadowOf(message).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(message).getResultCode());
        assertTrue(answer.getBooleanExtra("Action", false));
        assertTrue(answer.getBooleanExtra("ShowOption", false));
        assertTrue(answer.getBooleanExtra("OptionChecked", false));
        // Subject comes back unchanged, which lets the caller tell which question was answered.
        assertEquals(4, answer.getIntExtra("Subject", 0));
    }

    @Test
    public void messageCancelAnswersOkWithActionFalseAndAPlainMessageHasOnlyOk() {
        // messageIntent gives no title and no option, so both rows stay hidden. Subject 1 must
        // come back in the answer.
        MessageActivity confirm = start(MessageActivity.class, AlertHelper.messageIntent(app, "Delete reading?", 1, "Yes", "No"));
        assertFalse(shown(confirm, R.id.titleRow));
        assertFalse(shown(confirm, R.id.optionLayout));
        confirm.findViewById(R.id.btnCancel).performClick();
        // Unlike the prompt, Cancel here still finishes with RESULT_OK. The choice is carried only
        // in Action, so callers must read Action, not the result code.
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        assertFalse(shadowOf(confirm).getResultIntent().getBooleanExtra("Action", true));
        assertEquals(1, shadowOf(confirm).getResultIntent().getIntExtra("Subject", 0));

        // With only a message text, OK falls back to the ok string resource and Cancel is hidden.
        MessageActivity plain = start(MessageActivity.class, AlertHelper.createMessageIntent(app, "Saved"));
        assertEquals(app.getString(R.string.ok), text(plain, R.id.btnOK));
        assertFalse(shown(plain, R.id.btnCancel));
    }

    // ---- PromptActivity, Scan -> camera permission -> BarcodeScanner -> the field ----

    @Test
    public void promptScanAsksForTheCameraAndFillsTheFieldWithTheDecodedText() throws Exception {
        PromptActivity prompt = start(PromptActivity.class,
                AlertHelper.textInputIntent(app, "Enter Waveform Name", "Wave1", 7, "Record", "Cancel", true));
        assertEquals("Enter Waveform Name", text(prompt, R.id.textPrompt));
        assertEquals("Wave1", text(prompt, R.id.editInput));
        assertEquals("Record", text(prompt, R.id.btnOK));
        assertTrue(shown(prompt, R.id.scanBtn));

        // The scan click first asks for the camera permission. The shadow does not answer the
        // request, so the test grants the permission and calls onRequestPermissionsResult itself.
        prompt.findViewById(R.id.scanBtn).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(prompt).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.CAMERA }, asked.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        prompt.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });

        // Only after the grant does the prompt start BarcodeScanner for a result.
        Intent scanIntent = shadowOf(prompt).getNextStartedActivityForResult().intent;
        assertEquals(BarcodeScanner.class.getName(), scanIntent.getComponent().getClassName());
        // The scanner is built from the exact intent the prompt started. receiveResult then hands
        // its result to the prompt's onActivityResult, which puts the decoded text into the field.
        BarcodeScanner scanner = Robolectric.buildActivity(BarcodeScanner.class, scanIntent).setup().get();
        showToCamera(scanner, "PIPE-0042");
        shadowOf(prompt).receiveResult(scanIntent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("PIPE-0042", text(prompt, R.id.editInput));

        // OK returns whatever the field now holds as Input, with Action true and the original
        // Subject.
        prompt.findViewById(R.id.btnOK).performClick();
        Intent answer = shadowOf(prompt).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(prompt).getResultCode());
        assertTrue(answer.getBooleanExtra("Action", false));
        assertEquals("PIPE-0042", answer.getStringExtra("Input"));
        assertEquals(7, answer.getIntExtra("Subject", 0));
    }

    @Test
    public void promptReturnsAnEmptyAnswerAndCancelsWithActionFalse() {
        // The default text is empty and the scan flag is false, so no scan button appears.
        Intent intent = AlertHelper.textInputIntent(app, "Please provide a reason for skipping this prompt", "", 5, "Skip", "Cancel", false);
        PromptActivity empty = start(PromptActivity.class, intent);
        assertFalse(shown(empty, R.id.scanBtn));
        empty.findViewById(R.id.btnOK).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(empty).getResultCode());
        // An empty field is returned as "", not as null.
        assertEquals("", shadowOf(empty).getResultIntent().getStringExtra("Input"));

        // Unlike MessageActivity, Cancel here gives RESULT_CANCELED. It still sets a result intent
        // with Action false and the Subject.
        PromptActivity cancelled = start(PromptActivity.class, intent);
        cancelled.findViewById(R.id.btnCancel).performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertFalse(shadowOf(cancelled).getResultIntent().getBooleanExtra("Action", true));
        assertEquals(5, shadowOf(cancelled).getResultIntent().getIntExtra("Subject", 0));
    }

    // ---- SelectionActivity, as TSSActivity.showSelection sends it ----

    private static Intent selection(boolean radio, String selected) {
        // Radio mode turns off multiple selection. Sort false keeps the given order, so list child
        // indexes match the Choices array. Selected names one preselected choice, or none when it
        // is null.
        return new Intent()
                .putExtra("UseRadioButtons", radio)
                .putExtra("AllowMultipleSelection", !radio)
                .putExtra("Choices", new String[] { "north.svyx", "river.svyx", "south.svyx" })
                .putExtra("Selected", selected)
                .putExtra("Prompt", "Select surveys")
                .putExtra("Sort", false);
    }

    @Test
    public void selectionReturnsTheCheckedItemsInListOrder() {
        SelectionActivity screen = start(SelectionActivity.class, selection(false, "south.svyx"));
        assertEquals("Select surveys", text(screen, R.id.promptLbl));
        ListView list = screen.findViewById(R.id.listFld);
        // Checkbox mode: the preselected third row is checked, and the radio buttons are not
        // visible.
        assertEquals(3, list.getChildCount());
        assertEquals("river.svyx", ((TextView) list.getChildAt(1).findViewById(R.id.string)).getText().toString());
        assertTrue(((CheckBox) list.getChildAt(2).findViewById(R.id.itemSelectedCheckMark)).isChecked());
        assertFalse(list.getChildAt(0).findViewById(R.id.itemSelectedRadioButton).getVisibility() == View.VISIBLE);

        // Tapping row 0 adds north to the preselected south. The answer lists them in list order,
        // not in the order they were picked.
        list.getChildAt(0).performClick();
        screen.findViewById(R.id.btnSelect).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertArrayEquals(new String[] { "north.svyx", "south.svyx" },
                shadowOf(screen).getResultIntent().getStringArrayExtra("Selections"));
    }

    @Test
    public void selectionRadiosAreExclusiveNothingCheckedIsAnEmptyAnswerAndCancelSetsNoResult() {
        // Radio mode with river preselected: tapping south unchecks river, so only one choice can
        // be selected.
        SelectionActivity radio = start(SelectionActivity.class, selection(true, "river.svyx"));
        ListView list = radio.findViewById(R.id.listFld);
        RadioButton river = list.getChildAt(1).findViewById(R.id.itemSelectedRadioButton);
        assertTrue(river.isChecked());
        list.getChildAt(2).performClick();
        assertFalse(river.isChecked());
        radio.findViewById(R.id.btnSelect).performClick();
        assertArrayEquals(new String[] { "south.svyx" }, shadowOf(radio).getResultIntent().getStringArrayExtra("Selections"));

        // With nothing preselected and nothing tapped, Select still answers RESULT_OK, with an
        // empty array rather than a null one.
        SelectionActivity none = start(SelectionActivity.class, selection(false, null));
        none.findViewById(R.id.btnSelect).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(none).getResultCode());
        assertEquals(0, shadowOf(none).getResultIntent().getStringArrayExtra("Selections").length);

        // Cancel finishes with RESULT_CANCELED, and any preselection is not returned.
        SelectionActivity cancelled = start(SelectionActivity.class, selection(false, "river.svyx"));
        cancelled.findViewById(R.id.btnCancel).performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }

    // ---- InformationActivity, with the extras AboutController sends ----

    @Test
    public void informationShowsProductVersionExpiryDaysLeftAndKeysAndOkCloses() {
        // The expiry is 30 days ahead, in ISO yyyy-MM-dd form. It is sent with a " 00:00:00" time
        // part, and the screen shows only the date part and 30 days remaining.
        String expiry = LocalDate.now().plusDays(30).toString();
        InformationActivity info = start(InformationActivity.class, new Intent()
                .putExtra("Product", "Site Survey")
                .putExtra("Version", "3.2.1")
                .putExtra("ExpiryDate", expiry + " 00:00:00")
                .putExtra("ActivationKey", "AK-1234")
                .putExtra("ComputerKey", "CK-5678"));
        assertEquals("Site Survey", text(info, R.id.textProduct));
        assertEquals("3.2.1", text(info, R.id.textVersion));
        assertEquals(expiry, text(info, R.id.textSupportDate));
        assertEquals("30", text(info, R.id.textDaysRemaining));
        assertEquals("AK-1234", text(info, R.id.textKey));
        assertEquals("CK-5678", text(info, R.id.textComputerKey));
        // The note begins with the days_remain_note1 string followed by a space. The rest of the
        // note is not checked.
        assertTrue(text(info, R.id.textDaysRemainingNote).startsWith(app.getString(R.string.days_remain_note1) + " "));
        info.findViewById(R.id.btnOK).performClick();
        assertTrue(info.isFinishing());
    }

    // ---- ManageSpaceActivity, as the system starts it (no extras) ----

    @Test
    public void manageSpaceClearsDataAndStoresTheHiddenResetInfo() throws Exception {
        // The system starts this screen without extras, so it must work with none.
        ManageSpaceActivity screen = start(ManageSpaceActivity.class, new Intent());
        // The reset field stays hidden through five taps on the info text and is revealed by the
        // sixth: the assert runs before each tap.
        for (int tap = 1; tap <= 6; tap++) {
            assertFalse(shown(screen, R.id.editResetInfo));
            screen.findViewById(R.id.textInfo).performClick();
        }
        assertTrue(shown(screen, R.id.editResetInfo));
        ((EditText) screen.findViewById(R.id.editResetInfo)).setText("  reset by support  ");

        // Clearing shows a progress dialog and completes off the main thread. The loop polls for
        // up to 100 rounds of 100 ms, idling the looper so that posted UI updates run.
        screen.findViewById(R.id.btnClearData).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        for (int wait = 0; wait < 100 && !shown(screen, R.id.textComplete); wait++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(shown(screen, R.id.textComplete));
        assertTrue(shown(screen, R.id.btnFinish));
        assertFalse(shown(screen, R.id.btnClearData));
        // Once the work is complete, the progress dialog has been dismissed and the Clear button
        // replaced by Finish.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        screen.findViewById(R.id.btnFinish).performClick();
        assertTrue(screen.isFinishing());
        // The hidden reset text is stored trimmed under pref1009 in the prefstorage file.
        assertEquals("reset by support", app.getSharedPreferences("prefstorage", 0).getString("pref1009", null));
    }

    // ---- BarcodeScanner ----

    /** A camera frame (NV21) showing text as a QR code, or a blank frame for null. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        // An NV21 frame is a full-size Y plane plus interleaved VU samples at quarter resolution,
        // so 1.5 bytes per pixel. For example, 640x480 gives 307200 + 153600 = 460800 bytes.
        // Chroma 128 means no colour.
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        // The QR matrix is encoded at exactly the frame size, so every pixel maps to one module
        // value. A null text leaves every pixel light.
        BitMatrix qr = text == null ? null : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                nv21[y * width + x] = (byte) (qr != null && qr.get(x, y) ? 16 : 235);
        return nv21;
    }

    /** Brings up the scanner's preview surface and shows the camera one frame of text (null: blank). */
    @SuppressWarnings("deprecation")
    private static void showToCamera(BarcodeScanner scanner, String text) throws Exception {
        // The scanner opens its camera from surfaceCreated. Robolectric's fake holder does not
        // fire that callback by itself, so the test calls it, and only when no camera is open yet,
        // so a second frame reuses the same camera.
        SurfaceHolder holder = scanner.surfaceView.getHolder();
        if (scanner.cameraFeed.camera == null)
            for (SurfaceHolder.Callback callback : shadowOf(scanner.surfaceView).getFakeSurfaceHolder().getCallbacks())
                callback.surfaceCreated(holder);
        Camera camera = scanner.cameraFeed.camera;
        // The frame is built at the camera's preview size, so its byte length and layout match
        // what the preview callback expects.
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frame(text, size.width, size.height));
        // Idling runs anything the decoder posted to the main thread, such as setting the result
        // and finishing.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void scannerReturnsTheFirstQrCodeItSeesAndActionFalseOnBack() throws Exception {
        BarcodeScanner scanner = Robolectric.buildActivity(BarcodeScanner.class).setup().get();
        // A blank frame decodes to nothing, and the scanner keeps running.
        showToCamera(scanner, null);
        assertFalse(scanner.isFinishing());
        showToCamera(scanner, "SITE 17 / TS-3");
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertTrue(shadowOf(scanner).getResultIntent().getBooleanExtra("Action", false));
        assertEquals("SITE 17 / TS-3", shadowOf(scanner).getResultIntent().getStringExtra("Input"));

        BarcodeScanner backed = Robolectric.buildActivity(BarcodeScanner.class).setup().get();
        // Back leaves with RESULT_OK and Action false. The scan prompt reads Action to tell a scan
        // from a back press.
        backed.onBackPressed();
        assertTrue(backed.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(backed).getResultCode());
        assertFalse(shadowOf(backed).getResultIntent().getBooleanExtra("Action", true));
    }

    // ---- LauncherWidget ----

    @Test
    public void everyWidgetOpensTheLauncherActivityOnATap() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // createWidgets makes two widget instances of the launcher layout, so the check covers
        // each instance, not just one.
        int[] ids = widgets.createWidgets(LauncherWidget.class, R.layout.launcher_widget, 2);
        for (int id : ids) {
            widgets.getViewFor(id).findViewById(R.id.launcher).performClick();
            // getNextStartedActivity removes the intent from the queue, so each loop round sees
            // only the intent from its own tap.
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertNotNull(opened);
            assertEquals(SplashActivity.class.getName(), opened.getComponent().getClassName());
        }
    }

    // ---- the USB attach trampoline ----

    @Test
    public void usbAttachTrampolineReachesTheRunningMainScreen() {
        // On the ALGIZ RT8 the main screen also binds the sentinel service, which the system connects.
        ShadowBuild.setModel("ALGIZ_RT8");
        // The service's binder is registered with the shadow, so the main screen's bindService
        // connects on this model.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SentinelService.class),
                Robolectric.setupService(SentinelService.class).onBind(new Intent()));
        // The attach trampoline is an activity component whose enabled state follows the main
        // screen: it is enabled while the screen runs and disabled once it stops.
        ComponentName trampoline = new ComponentName(app, UsbStateReceiver.UsbAttachReceiver.class);
        PackageManager pm = app.getPackageManager();
        ActivityController<TSSActivity> main = MainScreen.start();
        // Starting the main screen registers it as the static USB listener.
        assertEquals(main.get(), UsbStateReceiver.listener);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(trampoline));

        // After a detach of the ready meter, the system starts the trampoline for the attach.
        UsbStateReceiver.deviceDetached = true;
        // With the detach flag set, the trampoline finishes at once and clears the flag.
        Activity bounced = Robolectric.buildActivity(UsbStateReceiver.UsbAttachReceiver.class,
                new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)).setup().get();
        assertTrue(bounced.isFinishing());
        assertFalse(UsbStateReceiver.deviceDetached);

        // Stopping the main screen disables the trampoline again, so attaches go nowhere while the
        // screen is not running.
        main.pause().stop();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(trampoline));
    }
}
