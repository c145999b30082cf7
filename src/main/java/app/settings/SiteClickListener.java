/*
 * Handles clicks from SiteFragment by a mode fixed at construction. It copies the latest GPS fix
 * into the selected site and saves both records, starts a new remedial note for the fragment's
 * site, or adds a picture. Adding a picture launches either the image picker directly or a menu
 * activity through the fragment's menuLauncher, so the menu's extras must agree with how its
 * result is read.
 */
package app.settings;

import android.content.Intent;
import android.view.View;

import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.pelsavik.android.mcmlibs.MenuActivity;
import com.mcmiller.sitesurvey.R;

import app.data.GpsFix;
import app.data.SurveySite;
import app.data.SiteNote;
import app.database.SurveyDatabase;

/**
 * View.OnClickListener implementation for SiteFragment actions
 */
public final class SiteClickListener implements View.OnClickListener
{
    /**
     * The fragment whose view model, site, launchers and context every mode uses.
     */
    public final SiteFragment fragment;
    public final int mode; // 0 ... copy recent GPS fix to site location; 1 ... open remedial note; otherwise ... add picture

    public SiteClickListener(SiteFragment fragment, int mode)
    {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v)
    {
        switch (mode)
        {
            case 0:
                // Needs a view model; currentPoint is expected to be set when a fix exists.
                if (fragment.viewModel != null)
                {
                    SurveySite site = fragment.viewModel.currentPoint;
                    // getCurrentFix returns a new copy, or null before the first location update,
                    // so the live fix is never changed here.
                    GpsFix source = fragment.viewModel.getCurrentFix();

                    // With no recent fix nothing changes.
                    if (source != null)
                    {
                        // Only latitude and longitude are copied, into the site's existing
                        // location object, so the site holds the new position before either
                        // save.
                        GpsFix location = site.location;
                        location.latitude = source.latitude;
                        location.longitude = source.longitude;
                        // Set before either save, so the stored site carries the flag.
                        site.locUpdated = true;

                        // The location is saved through its own open database, then the site
                        // through saveSite(site, true); the location text is refreshed only after
                        // both.
                        SurveyDatabase database = new SurveyDatabase();
                        database.openWritableDatabase();
                        SurveyDatabase.insertOrUpdateLocation(location, database);
                        database.close();
                        SurveyDatabase.insertOrUpdateSite(site, true);

                        fragment.updateLocationText();
                    }
                }
                break;
            case 1:
                // The note is tied to the activity's current site row id.
                fragment.openRemedial(new SiteNote(fragment.site.rowId));
                break;
            default:
                // without a camera app go straight to the image picker, else offer gallery or camera
                if (new Intent("android.media.action.IMAGE_CAPTURE").resolveActivity(fragment.requireContext().getPackageManager()) == null)
                {
                    // Builds the same image-only request that PictureResultHandler uses for the
                    // Gallery entry, so both paths end in the picker's Uri result.
                    PickVisualMediaRequest request = new PickVisualMediaRequest.Builder()
                            .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build();
                    fragment.pickerLauncher.launch(request);
                }
                else
                {
                    Intent intent = new Intent(fragment.requireContext(), MenuActivity.class);
                    intent.putExtra("TitleText", "Add Picture");
                    // Menu entries are positional: the result handler treats item 1 as Gallery and
                    // 2 as Camera, so these three arrays must stay the same length and order.
                    intent.putExtra("MenuText", new String[] { "Gallery", "Camera" });
                    intent.putExtra("MenuEna", new boolean[] { true, true });
                    intent.putExtra("MenuRsc", new int[] { R.drawable.photo_square, R.drawable.camera_square });
                    intent.putExtra("Vertical", 1);
                    // The chosen entry comes back through menuLauncher.
                    fragment.menuLauncher.launch(intent);
                }
        }
    }
}
