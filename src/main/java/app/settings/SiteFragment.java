/*
 * Shows one survey site taken from the shared view model: its header fields, its distance and
 * bearing from the current fix, and a stack of collapsible rows for remedial notes, the picture
 * list and each prompt. bindSite rebuilds those rows from viewModel.currentPoint and keeps the
 * activity's site list in step, and onCreateView must bind every view and create promptRows and
 * allRows before its first bindSite(true) call. Dialogs started on dialogLauncher carry an integer
 * "Subject" extra, and onDialogResult routes each answer by it, acting on selectedRow and on the
 * pending fields that whoever started the dialog is expected to have filled. savePicture stores a
 * new bitmap in the Pictures table, rebinds, and opens the picture's note dialog.
 */
package app.settings;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import app.common.FragmentAction;

import com.pelsavik.android.mcmlibs.controls.SelfHidingTextView;
import com.pelsavik.android.tss.TSSActivity;
import com.mcmiller.sitesurvey.R;

import app.data.GpsFix;
import app.data.Prompt;
import app.data.Reading;
import app.data.Picture;
import app.data.SurveySite;
import app.data.SiteNote;
import app.database.PictureSchema;
import app.database.SurveyDatabase;
import app.device.ItemAdapter;
import app.ui.AlertHelper;
import app.survey.PictureNoteFragment;
import app.survey.PointAdapter;
import app.survey.RemedialDialogFragment;
import app.survey.SurveyViewModel;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class SiteFragment extends Fragment {
    public SurveyViewModel viewModel;
    /**
     * The prompt row in focus; advanceToNextPrompt searches onward from it, and dialog subjects 2,
     * 3, 5 and 7 act on it.
     */
    public PromptView selectedRow;
    public ActivityResultLauncher dialogLauncher;      //used by the prompt rows and by the next prompt / skip dialogs
    public ActivityResultLauncher menuLauncher;
    public ActivityResultLauncher captureLauncher;
    public ActivityResultLauncher pickerLauncher;

    /**
     * Only the PromptView rows, in display order; the circular search in advanceToNextPrompt
     * indexes into this list.
     */
    public ArrayList<PromptView> promptRows;
    /**
     * Every row in display order (remedial notes, then the picture row, then prompts); bindSite
     * clears and refills it along with promptRows, and its size decides which row opens first.
     */
    public ArrayList<CollapsibleRow> allRows;
    public SurveySite site;     //the enclosing site
    public ScrollView scrollView;
    public TextView siteNameView;
    public SelfHidingTextView descriptionView;
    public TextView distanceView;
    public TextView pipelineView;
    public TextView stationView;
    public TextView milepostView;
    public TextView latitudeView;
    public TextView longitudeView;
    public ConstraintLayout currentLocationLayout;
    public TextView currentLatView;
    public TextView currentLonView;
    public TextView currentAccView;

    public LinearLayout promptFrame;
    /**
     * Reading removed by dialog subject 1; cleared once it is deleted.
     */
    public Reading lastMeasurement = null;
    /**
     * Note removed by dialog subject 6; cleared after it leaves the database and site.notes.
     */
    public SiteNote pendingRemedial = null;
    public String pendingPicturePath;
    /**
     * Picture whose adapter position bindSite refreshes when it reuses pictureAdapter.
     */
    public Picture pendingPicture = null;
    /**
     * Picture removed by dialog subject 8, by its rowId, then cleared.
     */
    public Picture pictureToDelete = null;
    /**
     * Filled by dialog subject 5 with a skipped reading before selectedRow.finishReading is
     * called.
     */
    public Reading pendingReading = null;
    public boolean ignoreProximity = false;

    /**
     * Static, so it outlives this instance; bindSite checks its owner and item list before reusing
     * it.
     */
    public static ItemAdapter pictureAdapter;

    /**
     * Reset to false by bindSite(true) just before it posts the delayed PictureTask.
     */
    public boolean scrollPending = false;

    /**
     * Unless force is true, viewModel.nextPromptChoice decides: 0 asks with dialog subject 4 (a
     * Yes calls back here with force true), 1 goes on, anything else stops. Going on walks
     * promptRows circularly from the row after selectedRow and expands the first prompt without a
     * later reading; if none is left it asks the activity for the nearest site.
     */
    public static void advanceToNextPrompt(SiteFragment siteFragment, boolean force) {
        if (!force) {
            //if the "Show Next Prompt dialog" setting is Ask, show the dialog and come back later
            if (siteFragment.viewModel.nextPromptChoice == 0) {
                Intent intent = AlertHelper.createDialogIntent(siteFragment.requireContext(), "Next Prompt?",
                        "Yes", "No", true, "Remember this choice");
                intent.putExtra("Subject", 4);
                siteFragment.dialogLauncher.launch(intent);
                return;
            }
            //if the setting is No, just return
            else if (siteFragment.viewModel.nextPromptChoice != 1)
                return;
        }

        // When selectedRow is not in the list, indexOf gives -1 and the search starts as if row 0
        // were selected, so row 0 is examined last.
        int newIndex = siteFragment.promptRows.indexOf(siteFragment.selectedRow);
        if (newIndex < 0)
            newIndex = 0;
        int oldIndex = newIndex;
        while (true) {
            //iterate to the next prompt;
            newIndex = ++newIndex % siteFragment.promptRows.size();
            if (newIndex == oldIndex) {     //no unanswered prompts
                // When every prompt is answered, it moves to the nearest site. Any failure, such
                // as requireActivity() not being a TSSActivity, is ignored.
                try {
                    //if this is the end, try to go to the nearest site
                    ((TSSActivity) siteFragment.requireActivity()).goToNearestSite();
                } catch (Exception ignored) {
                }

                return;
            } else if (!siteFragment.promptRows.get(newIndex).prompt.hasLaterReading()) {
                PromptView row = siteFragment.promptRows.get(newIndex);
                row.setExpanded(true);
                return;
            }
        }
    }

    /**
     * Prefills the reason box with the selected row's remarks; any failure reading them, such as
     * no selected row, leaves it empty. The answer's typed text is what onDialogResult's subject 5
     * case stores from the "Input" extra.
     */
    public static void askSkipReason(SiteFragment siteFragment) {
        String remarks = "";
        try {
            remarks = siteFragment.selectedRow.remarksInput.getText().toString();
        } catch (Exception ignored) {
        }

        Intent intent = AlertHelper.textInputIntent(
                siteFragment.requireContext(), "Please provide a reason for skipping this prompt", remarks, 5, "Skip", "Cancel", false);
        siteFragment.dialogLauncher.launch(intent);

    }

    /**
     * Answers of the dialogs launched on dialogLauncher, told apart by their subject: 1 delete
     * reading, 2 proximity, 3 criteria, 4 next prompt, 5 skip, 6 delete remedial, 7 replace reading,
     * 8 delete picture.
     */
    public final void onDialogResult(ActivityResult result) {
        Intent data = result.getData();
        // A cancelled dialog, or one returning no data, changes nothing, including the remembered
        // choice.
        if (result.getResultCode() != Activity.RESULT_OK || data == null)
            return;
        // The -1 default matches no case, so an answer without a subject only falls through.
        int subject = data.getIntExtra("Subject", -1);
        boolean action = data.getBooleanExtra("Action", false);
        // Only the next prompt question acts on No, to remember it.
        if (subject == 4 && data.getBooleanExtra("OptionChecked", false)) {
            // 1 always moves on, -1 never does (the Next Prompt setting's Yes and No)
            app.prefs.PrefStore.putInt("pref50219", action ? 1 : -1);
            // Updates the in-memory copy too, so the next advanceToNextPrompt call follows the new
            // choice at once.
            viewModel.nextPromptChoice = action ? 1 : -1;
        }
        // Every other step below runs only on a Yes or confirm answer.
        if (!action)
            return;
        SurveyDatabase db;
        switch (subject) {
            case 1:
                // Removes the reading through the view model, then rebinds with false so the
                // current prompt stays selected and pictures are not reloaded.
                viewModel.deleteReading(lastMeasurement);
                lastMeasurement = null;
                bindSite(false);
                break;
            case 2:
                // Subjects 2, 3 and 7 each hand the confirmed reading to the selected row with its
                // own code: 3 here, 4 for criteria and 2 for replace.
                selectedRow.logReading(3);
                break;
            case 3:
                selectedRow.logReading(4);
                break;
            case 4:
                advanceToNextPrompt(this, true);
                break;
            case 5:
                // Builds the skipped reading with instance 3, the typed reason as its remark, the
                // current time and the current fix.
                pendingReading = new Reading();
                pendingReading.instance = 3;
                pendingReading.remark = data.getStringExtra("Input");
                pendingReading.readDate = new Date();
                pendingReading.fix = viewModel.getCurrentFix();
                selectedRow.finishReading();
                break;
            case 6:
                // Deletes from the database first, then from site.notes so the rebind drops the
                // note's row, then refreshes the site list so its counts match.
                db = new SurveyDatabase();
                db.openWritableDatabase();
                SurveyDatabase.deleteRemedial(pendingRemedial, db);
                db.close();
                site.notes.remove(pendingRemedial);
                pendingRemedial = null;
                bindSite(false);
                TSSActivity.refreshSiteList();
                break;
            case 7:
                selectedRow.logReading(2);
                break;
            case 8:
                db = new SurveyDatabase();
                db.openWritableDatabase();
                // Deletes by rowid, then recomputes hasPictures so it turns false when the last
                // picture goes.
                db.db.delete("Pictures", "rowid = ?", new String[] { String.valueOf(pictureToDelete.rowId) });
                db.close();
                site.attachments.remove(pictureToDelete);
                site.hasPictures = !site.attachments.isEmpty();
                pictureToDelete = null;
                bindSite(false);
                TSSActivity.refreshSiteList();
                break;
        }
    }

    public final void showPictureNote(Picture pictureNote) {
        // A null picture opens nothing.
        if (pictureNote == null) {
            return;
        }
        // Code 4 links the note dialog's callback back to this fragment for this picture.
        FragmentAction callback = new FragmentAction(this, pictureNote, 4);
        PictureNoteFragment frag = new PictureNoteFragment(pictureNote, callback);
        frag.show(getChildFragmentManager(), "PictureNote");
    }

    /**
     * Loads the remediation list for the dialog; if loading fails the dialog still opens with an
     * empty list, and only a failure to build or show it posts the error message.
     */
    public final void openRemedial(SiteNote remedial) {
        try {
            ArrayList remediations;
            try {
                SurveyDatabase db = new SurveyDatabase();
                db.openWritableDatabase();
                remediations = SurveyDatabase.loadRemedialList(db);
                db.close();
            } catch (Exception ex) {
                remediations = new ArrayList<>();
            }
            FragmentAction callback = new FragmentAction(this, remedial, 3);
            new RemedialDialogFragment(remedial, remediations, callback)
                    .show(getChildFragmentManager(), "Remedial");
        } catch (Exception ex) {
            TSSActivity.postMessage("Error opening Remedial Prompt", false);
            Log.d("RemedialTest", "Exception: " + ex.getMessage());
        }
    }

    // Helper method to format the distance and direction
    public final String formatDistanceBearing(SurveySite site) {
        // Returns "Unknown" when the site or view model is missing, or when either location is
        // missing.
        if (site == null | viewModel == null ) {
            Log.d("SiteTest", "site = " + site + ", mViewModel = " + viewModel);
            return "Unknown";
        }

        GpsFix siteLocation = site.location;
        GpsFix currentLocation = viewModel.getCurrentFix();

        if (siteLocation == null || currentLocation == null) {
            Log.d( "SiteTest", "site loc = " + siteLocation + ", current loc = " + currentLocation);
            return "Unknown";
        }

        // Distance in metres, converted below. Example: 2500 m in metric gives "2.5 km"; 2000 m in
        // imperial is 6561.7 ft, above 5280, so it shows "1.2 mi".
        double distance = currentLocation.distanceTo(siteLocation);
        String distanceUnit;

        // Convert distance to appropriate unit
        if (viewModel.metricUnits) {
            // Metric system
            if (distance > 1000) {
                distance = distance / 1000;
                distanceUnit = "km";
            } else {
                distanceUnit = "m";
            }
        } else {
            // Imperial system
            distance = distance * 3.28084; // meters to feet
            if (distance > 5280) {
                distance = distance / 5280;
                distanceUnit = "mi";
            } else {
                distanceUnit = "ft";
            }
        }

        // Calculate bearing (direction); empty when both locations are the same
        String bearing = "";
        // Equal coordinates give no direction, and the result then ends with a trailing space
        // after the unit.
        if (currentLocation.latitude != siteLocation.latitude ||
                currentLocation.longitude != siteLocation.longitude) {

            double lat1 = Math.toRadians(currentLocation.latitude);
            double lon1 = Math.toRadians(currentLocation.longitude);
            double lat2 = Math.toRadians(siteLocation.latitude);
            double lon2 = Math.toRadians(siteLocation.longitude);

            // Initial great-circle bearing from the current fix toward the site, from atan2 of
            // these two terms.
            double y = Math.sin(lon2 - lon1) * Math.cos(lat2);
            double x = Math.cos(lat1) * Math.sin(lat2) -
                    Math.sin(lat1) * Math.cos(lat2) * Math.cos(lon2 - lon1);

            double brng = Math.atan2(y, x);
            brng = Math.toDegrees(brng);
            // atan2 gives -180 to 180 degrees; adding 360 and taking the remainder maps it to 0 to
            // 360, so -90 becomes 270 (W).
            brng = (brng + 360) % 360;

            // Convert bearing to cardinal direction
            String[] directions = {"N", "NE", "E", "SE", "S", "SW", "W", "NW", "N"};
            // Rounding to 45-degree sectors can give 8 for bearings from 337.5 upward (350 / 45 =
            // 7.78 rounds to 8), which is why the table ends with a second "N".
            int index = (int) Math.round(brng / 45.0);
            bearing = directions[index];
        }

        return String.format("%.1f %s %s", distance, distanceUnit, bearing);
    }

    /**
     * The Picture gets a random 32-hex-digit guid (a UUID without dashes) and the current site's
     * rowId before it is stored.
     */
    public final void savePicture(Bitmap bitmap) {
        Picture picture = new Picture(null);
        picture.bitmap = bitmap;
        picture.siteId = site.rowId;
        picture.guid = UUID.randomUUID().toString().replaceAll("-", "");

        SurveyDatabase db = new SurveyDatabase();
        int newID = -1;
        // saveJpeg picks JPEG, otherwise PNG; PNG is lossless, so the quality of 50 below only
        // affects JPEG.
        Bitmap.CompressFormat format = viewModel.saveJpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
        db.openWritableDatabase();
        try {
            ContentValues values = SurveyDatabase.noteValues(picture);
            ByteArrayOutputStream outs = new ByteArrayOutputStream();
            picture.bitmap.compress(format, 50, outs);
            values.put("Bitmap", outs.toByteArray());
            // newID stays -1 when the insert reports failure or throws, and the picture is then
            // neither kept nor shown.
            newID = db.insertRow("Pictures", values);
            if (newID != -1) {
                picture.rowId = newID;
            }
        } catch (Exception ex) {
            Log.e("b", "InsertPicture(): " + ex.getMessage());
        } finally {
            db.close();
        }

        if (newID == -1) {
            TSSActivity.postMessage("Error Saving Picture", false);
            return;
        }
        // The contains check keeps the same picture from being listed twice.
        if (!site.attachments.contains(picture)) {
            site.attachments.add(picture);
            site.hasPictures = true;
        }
        // Rebinding first lets the list show the new picture before its note dialog opens.
        bindSite(false);

        showPictureNote(picture);
    }

    /**
     * With newSite true it also selects the first prompt without a later reading, reloads the
     * site's pictures from the database, rebuilds pictureAdapter and schedules PictureTask 100 ms
     * later; with false it keeps site.currentPromptId and the pictures in memory.
     */
    public final void bindSite(boolean newSite) {
        if (viewModel != null) {
            site = viewModel.currentPoint;
            if (site != null) {
                // Counts are refreshed before the site list is touched, so undoneCount below is
                // current.
                site.updateCounts();
                // With incompleteSitesOnly the whole site list refreshes. Otherwise a site with no undone
                // prompts triggers refreshSelection when autoAdvance is on, and any other site
                // only has its own list item refreshed.
                if (viewModel.incompleteSitesOnly) {
                    TSSActivity.refreshSiteList();
                } else {
                    SurveySite site2 = viewModel.currentPoint;
                    TSSActivity tssActivity = TSSActivity.current;
                    if (tssActivity != null) {

                        boolean autoAdvance = tssActivity.viewModel.autoAdvance;
                        if (site2.undoneCount == 0 && autoAdvance) {
                            tssActivity.siteAdapter.refreshSelection(autoAdvance);
                        } else {
                            PointAdapter siteAdapter = tssActivity.siteAdapter;
                            siteAdapter.notifyItemChanged(((ArrayList<SurveySite>) siteAdapter.items).indexOf(site2));
                        }

                        TSSActivity.current.siteList.requestLayout();
                    }
                }

                siteNameView.setText(site.name);
                descriptionView.setText(site.description);
                pipelineView.setText(site.pipeline);
                stationView.setText("" + site.station);
                milepostView.setText(String.format("%.6f", site.milepost));

                updateLocationText();

                // Rows are rebuilt from nothing in a fixed order: remedial notes, then one picture
                // row if there are pictures, then prompts.
                promptFrame.removeAllViews();
                promptRows.clear();
                allRows.clear();
                promptFrame.setClipToOutline(true);

                int selectedPromptId = site.currentPromptId;
                if (newSite) {
                    // select the first prompt without a later reading
                    for (Prompt prompt : site.prompts) {
                        if (!prompt.hasLaterReading()) {
                            selectedPromptId = prompt.promptId;
                            break;
                        }
                    }

                    // reload the site's pictures from the database
                    int siteId = site.rowId;
                    SurveyDatabase db = new SurveyDatabase();
                    db.openWritableDatabase();
                    ArrayList<Picture> pictures = new ArrayList<>();
                    Cursor cursor = null;
                    try {
                        db.openWritableDatabase();
                        // Every Pictures row for this site becomes a Picture; a failure part way
                        // leaves whatever was read before it.
                        cursor = db.db.query(false, "Pictures", PictureSchema.columnNames(), "SiteID = " + siteId, null, null, null,
                                null, null);
                        if (cursor.moveToFirst()) {
                            do {
                                pictures.add(new Picture(cursor));
                            } while (cursor.moveToNext());
                        }
                    } catch (Exception ignored) {
                    } finally {
                        try {
                            cursor.close();
                        } catch (Exception ignored) {
                        }
                    }
                    db.close();
                    // The attachments list is refilled in place rather than replaced, so an
                    // adapter holding it sees the new contents.
                    site.attachments.clear();
                    site.attachments.addAll(pictures);
                    site.hasPictures = !site.attachments.isEmpty();
                }

                for (SiteNote note : (ArrayList<SiteNote>) site.notes) {
                    RemedialDetailView row = new RemedialDetailView(this, TSSActivity.current, note);
                    promptFrame.addView(row);
                    allRows.add(row);
                    // Only the first remedial note starts open; the rest stay collapsed.
                    if (allRows.size() == 1)
                        row.setExpanded(true);
                    else
                        row.setExpanded(false);
                }

                if (!site.attachments.isEmpty()) {
                    // A fresh adapter is made unless the static one belongs to this fragment and
                    // wraps this exact list, in which case only pendingPicture's position is
                    // refreshed.
                    if (newSite || pictureAdapter == null || pictureAdapter.owner != this || pictureAdapter.items != site.attachments)
                        pictureAdapter = new ItemAdapter(this, site.attachments, 2);
                    else
                        pictureAdapter.notifyItemChanged(pictureAdapter.items.indexOf(pendingPicture));

                    // One row, built without a note, stands for the whole picture list.
                    RemedialDetailView row = new RemedialDetailView(this, TSSActivity.current);
                    promptFrame.addView(row);
                    allRows.add(row);
                    row.setExpanded(false);
                }

                // The first row is only opened for want of a listed selected prompt: opening it on the way
                // to the selected one would switch prompts and end manual entry (saving).
                boolean selectedListed = false;
                for (Prompt prompt : site.prompts)
                    selectedListed |= prompt.promptId == selectedPromptId;
                for (Prompt prompt : site.prompts) {
                    PromptView row = new PromptView(this, TSSActivity.current, prompt);
                    promptFrame.addView(row);
                    promptRows.add(row);
                    allRows.add(row);
                    // The first row is forced open only when it is a prompt, so with any note or
                    // picture row above it no prompt opens unless its id is selected. Example: no
                    // notes, no pictures and currentPromptId matching no prompt opens the first
                    // prompt.
                    if (allRows.size() == 1 && !selectedListed)
                        row.setExpanded(true);
                    else
                        row.setExpanded(prompt.promptId == selectedPromptId);
                }

            }
        }
        // Runs even when no site was bound, so the delayed PictureTask is always posted on a new
        // site.
        if (newSite) {
            scrollPending = false;
            scrollView.postDelayed(new PictureTask(this, 0), 100);
        }
    }

    /**
     * Refreshes the distance text and the site's coordinates shown to six decimals, doing nothing
     * when there is no view model or no current site.
     */
    public final void updateLocationText(){
        if (viewModel != null) {
            SurveySite siteStation = viewModel.currentPoint;
            if (siteStation != null) {
                distanceView.setText(formatDistanceBearing(siteStation));
                latitudeView.setText(String.format("%.6f", (double) siteStation.location.latitude));
                longitudeView.setText(String.format("%.6f", (double) siteStation.location.longitude));
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The layout's root is the ScrollView, so it is cast directly rather than looked up.
        View topview = inflater.inflate(R.layout.site_fragment, parent, false);
        scrollView = (ScrollView) topview;
        siteNameView = topview.findViewById(R.id.txtSiteName);
        descriptionView = topview.findViewById(R.id.txtDescription);
        pipelineView = topview.findViewById(R.id.txtPipeline);
        distanceView = topview.findViewById(R.id.txtDistance);
        stationView = topview.findViewById(R.id.txtStation);
        milepostView = topview.findViewById(R.id.txtMilepost);
        latitudeView = topview.findViewById(R.id.txtLatitude);
        longitudeView = topview.findViewById(R.id.txtLongitude);
        currentLocationLayout = topview.findViewById(R.id.currentLocationLayout);
        currentLatView = topview.findViewById(R.id.txtCurrentLat);
        currentLonView = topview.findViewById(R.id.txtCurrentLon);
        currentAccView = topview.findViewById(R.id.txtCurrentAcc);

        TextView txtUpdate = topview.findViewById(R.id.btnUpdate);
        // SiteClickListener modes 0, 1 and 2 serve the update button, the remedial icon and the
        // camera icon.
        txtUpdate.setOnClickListener(new SiteClickListener(this, 0));

        ImageView imgRemedial = topview.findViewById(R.id.imgRemedial);
        imgRemedial.setOnClickListener(new SiteClickListener(this, 1));

        ImageView imgCamera = topview.findViewById(R.id.imgCamera);
        imgCamera.setOnClickListener(new SiteClickListener(this, 2));

        promptFrame = topview.findViewById(R.id.promptFrame);

        promptRows = new ArrayList<>();
        allRows = new ArrayList<>();
        // The row lists must exist before this first bind, which fills them.
        bindSite(true);     //first entry

        // Register the result launchers
        dialogLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onDialogResult);
        menuLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new PictureResultHandler(this, 0));
        captureLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new PictureResultHandler(this, 1));
        // The picker uses the system photo picker contract; PictureResultHandler modes 0, 1 and 2
        // tell the menu, capture and picker results apart.
        pickerLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), new PictureResultHandler(this, 2));

        return topview;
    }
}
