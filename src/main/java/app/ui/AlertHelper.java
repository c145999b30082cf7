/*
 * Builds the intents that open the shared message and prompt screens, passing every setting as a
 * string-keyed extra, and starts them either plainly or for a result. The message builders are
 * layered: messageIntent sets the text and buttons, and the subject and option variants call it
 * first and then add or overwrite extras, so a later putExtra of the same key wins. Waveform
 * samples are packed into JSON with their times as epoch milliseconds.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.mcmiller.sitesurvey.R;
import com.pelsavik.android.mcmlibs.MessageActivity;
import com.pelsavik.android.mcmlibs.PromptActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

import app.calibration.ColumnDef;

/**
 * The app's dialog helpers: intents for MessageActivity (message/confirm) and PromptActivity (text
 * input), and the show helpers that start them. Answers to showConfirm come back on
 * request code 51 (LicensedActivity.handleResult). Also holds the device id, the Techs table
 * columns and the builder of a waveform sample's JSON.
 */
public final class AlertHelper {
    /** Request code on which LicensedActivity.handleResult reads the confirm answers. */
    public static final int CONFIRM_REQUEST = 51;

    /** ANDROID_ID of the device, "00000000" when it has none; sent to the licence server. */
    public static String androidId = "00000000";

    /** Columns of the "Techs" table: [0] row id, [1] TechName. */
    public static final ColumnDef[] techColumns = {
            new ColumnDef("rowid", "INTEGER PRIMARY KEY"),
            new ColumnDef("TechName", "TEXT")
    };

    // ---- MessageActivity intents ----

    public static Intent messageIntent(Context ctx, String msg, String pos, String neg) {
        // NegText is put only when a negative label is given, and ShowCancel is true exactly then,
        // so a null neg yields a one-button dialog.
        Intent intent = new Intent(ctx, MessageActivity.class);
        intent.putExtra("Message", msg);
        intent.putExtra("PosText", pos);
        if (neg != null) intent.putExtra("NegText", neg);
        intent.putExtra("ShowCancel", neg != null);
        return intent;
    }

    /** A message or confirm whose answer carries the given subject. */
    public static Intent messageIntent(Context ctx, String msg, int subject, String pos, String neg) {
        // Subject is added on top of the base intent's extras; the button rules are unchanged.
        Intent intent = messageIntent(ctx, msg, pos, neg);
        intent.putExtra("Subject", subject);
        return intent;
    }

    /** A message or confirm with a "don't show again"-style option box (shown when optionText is given). */
    public static Intent createDialogIntent(Context ctx, String msg, String pos, String neg,
                                            boolean showCancel, String optionText) {
        // ShowCancel is put again after messageIntent, so the showCancel argument overrides the
        // value derived from neg. With neg null and showCancel true, a cancel button is requested
        // with no NegText extra.
        Intent intent = messageIntent(ctx, msg, pos, neg);
        intent.putExtra("ShowCancel", showCancel);
        intent.putExtra("ShowOption", optionText != null);
        // Option is put even when optionText is null; ShowOption is the extra that tells the two
        // cases apart.
        intent.putExtra("Option", optionText);
        return intent;
    }

    /** A message with only an OK button. */
    public static Intent createMessageIntent(Context ctx, String msg) {
        // A null neg leaves ShowCancel false, so only the OK label from the string resources is
        // offered.
        return messageIntent(ctx, msg, ctx.getString(R.string.ok), null);
    }

    // ---- PromptActivity intents (result extra "Input") ----

    public static Intent textInputIntent(Context ctx, String title, String placeHolder, int subject,
                                         String pos, String neg, boolean scan) {
        // Follows the same button rules as messageIntent: NegText only for a non-null neg, with
        // ShowCancel mirroring it. Scan is passed through unchanged.
        Intent intent = new Intent(ctx, PromptActivity.class);
        intent.putExtra("Title", title);
        intent.putExtra("PlaceHolder", placeHolder);
        intent.putExtra("Subject", subject);
        intent.putExtra("PosText", pos);
        if (neg != null) intent.putExtra("NegText", neg);
        intent.putExtra("ShowCancel", neg != null);
        intent.putExtra("Scan", scan);
        return intent;
    }

    // ---- show helpers ----

    /** Shows msg with an OK button. */
    public static void showMessage(Context ctx, Activity parent, String msg) {
        // The screen is started without a request code, so no answer is delivered back to parent.
        parent.startActivity(createMessageIntent(ctx, msg));
    }

    /** Asks msg with OK/cancel; the answer comes back on request code 51. */
    public static void showConfirm(Context ctx, Activity parent, String msg, String pos, String neg) {
        // Both labels go through messageIntent, so a null neg removes the cancel button here as
        // well.
        parent.startActivityForResult(messageIntent(ctx, msg, pos, neg), CONFIRM_REQUEST);
    }

    // ---- waveform samples ----

    /** One waveform sample for the recorder queue: volts and times of the on and off parts. */
    public static JSONObject buildReadingJson(int type, double voltsOn, double voltsOff, double low, double high,
                                              Date time, Date onTime, Date offTime) throws JSONException {
        // The keys voltson, ontime, voltsoff and offtime are the ones the fragment CSV export in
        // RecordTask reads back. A null Date throws NullPointerException at getTime before any
        // object is returned.
        JSONObject json = new JSONObject();
        json.put("type", type);
        json.put("voltson", voltsOn);
        json.put("voltsoff", voltsOff);
        json.put("low", low);
        json.put("high", high);
        json.put("time", time.getTime());
        json.put("ontime", onTime.getTime());
        json.put("offtime", offTime.getTime());
        return json;
    }
}
