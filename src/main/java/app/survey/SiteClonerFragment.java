package app.survey;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import app.data.SurveySite;
import app.data.Survey;
import app.database.SurveyDatabase;

import com.pelsavik.android.mcmlibs.controls.CustomEditText;
import com.mcmiller.sitesurvey.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Dialog that edits a cloned SurveySite and, on save, adds that clone to the host survey.
 */
public final class SiteClonerFragment extends DialogFragment {
	public StringBuilder errors = new StringBuilder();
	public SurveyViewModel host;
	public SurveySite site = null;

	public CustomEditText description;
	public CustomEditText siteName;
	public CustomEditText pipelineName;
	public CustomEditText stationNumber;
	public CustomEditText milepost;
	public CustomEditText latitude;
	public CustomEditText longitude;


	public SiteClonerFragment (SurveyViewModel vm, SurveySite site) {
		host = vm;
		// saveSite writes every field to this clone, not to the site passed in.
		this.site = site.clone();
	}

	/** Used when the framework recreates the dialog, which then closes: the clone is not kept. */
	public SiteClonerFragment () { }
// End of SiteCloner Fragment constructor
//******************************************


	@Override
	public final View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (site == null) {
			dismiss();
			return null;
		}
		View view = inflater.inflate (R.layout.fragment_site_cloner, container, false);
		siteName = view.findViewById (R.id.editSiteName);
		pipelineName = view.findViewById(R.id.editPipelineName);
		stationNumber = view.findViewById(R.id.editStationNum);
		milepost = view.findViewById(R.id.editMilepost);
		latitude = view.findViewById (R.id.editLat);
		longitude = view.findViewById (R.id.editLong);
		description = view.findViewById (R.id.editDescription);
		// This must come after all the lookups above, since it writes to every field.
		populateFields();

		// Menu button setup:
		view.findViewById (R.id.imgFromSite).setOnClickListener (new SiteClonerButtonListener (this, 0));
		view.findViewById (R.id.imgMyLocation).setOnClickListener (new SiteClonerButtonListener (this, 1));
		view.findViewById (R.id.txtSaveClone).setOnClickListener (new SiteClonerButtonListener (this, 2));
		view.findViewById (R.id.txtCancelClone).setOnClickListener (new SiteClonerButtonListener (this, 3));

		return view;
	}
// End of onCreateView method
// ***************************************


	@Override
	public final void onResume() {
		// Each window call is wrapped on its own, so a failed layout call still lets the
		// background be set.
		try {
			getDialog().getWindow().setLayout (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		} catch (Exception ignore) { }
		try {
			getDialog().getWindow().setBackgroundDrawableResource (R.drawable.button_rounded);
		} catch (Exception ignore) { }
		super.onResume();
	}
// *********************************



// New "populateFields" method:
	public final void populateFields() {
		// Populate settings from the current selected SurveySite:
		siteName.setText(site.name);
		pipelineName.setText(site.pipeline);
		// Station and milepost stay blank when null. formatCoordinate takes a double, and unboxing
		// null would throw.
		if (site.station != null)
			stationNumber.setText(formatCoordinate(site.station));
		if (site.milepost != null)
			milepost.setText(formatCoordinate(site.milepost));
		description.setText(site.description);
		// Coordinates are shown only when the site has a location.
		if (site.location != null) {
			latitude.setText(formatCoordinate(site.location.latitude));
			longitude.setText(formatCoordinate(site.location.longitude));
		}
	}
// End of "populateFields" method
// *******************************


// Save site settings to the selected SurveySite:
	public static void saveSite(SiteClonerFragment fragment) {
		// Site name:
		fragment.errors.setLength(0);
		// Only the first failing field gets focus and the "Invalid entry for" prefix. Later
		// failures are appended. For example, a bad name and latitude give "Invalid entry for Site
		// Name, Latitude."
		boolean success = true;
		try {
			String text = fragment.siteName.getText().toString().trim();
			if (text.isEmpty()) {
				throw new Exception();
			}
			fragment.site.name = text;
		} catch (Exception e) {
			fragment.errors.append("Invalid entry for Site Name");
			success = false;
			fragment.siteName.requestFocus();
		}

		// Pipeline designation:
		try {
			// Pipeline, station, milepost and description never block a save. Blank or unparsable
			// values become null.
			String text = fragment.pipelineName.getText().toString().trim();
			if (text.isEmpty()) {
				text = null;
			}
			fragment.site.pipeline = text;
		} catch (Exception e) {
			fragment.site.pipeline = null;
		}

		try {
			fragment.site.station = Double.parseDouble (fragment.stationNumber.getText().toString());
		} catch (Exception e) {
			fragment.site.station = null;
		}

		try {
			fragment.site.milepost = Double.parseDouble (fragment.milepost.getText().toString());
		} catch (Exception e) {
			fragment.site.milepost = null;
		}

		// Latitude:
		try {
			double lat;
			lat = Double.parseDouble (fragment.latitude.getText().toString());
			// Exactly 0 and magnitudes above 90 are rejected, the same as unparsable text.
			if ((lat == 0) || (Math.abs (lat) > 90))
				throw (new Exception());
			// A null location throws here and is reported as an invalid latitude. The same
			// applies to longitude.
			fragment.site.location.latitude = lat;
		} catch (Exception e) {
			if (success) {
				fragment.errors.append("Invalid entry for Latitude");
				success = false;
				fragment.latitude.requestFocus();
			} else {
				fragment.errors.append(", Latitude");
			}
		}

		// Longitude:
		try {
			double lon;
			lon = Double.parseDouble (fragment.longitude.getText().toString());
			if ((lon == 0) || (Math.abs (lon) > 180))
				throw (new Exception());
			fragment.site.location.longitude = lon;
		} catch (Exception e) {
			if (success) {
				fragment.errors.append("Invalid entry for Longitude");
				success = false;
				fragment.longitude.requestFocus();
			} else {
				fragment.errors.append( ", Longitude");
			}
		}

		// SurveySite description:
		try {
			fragment.site.description = fragment.description.getText().toString();
		} catch (Exception e) {
			fragment.site.description = null;
		}

		if (!success) {
			fragment.errors.append(".");
		}

		// Save the new site into the survey:
		if (success) {
			SurveyViewModel host = fragment.host;
			SurveySite site = fragment.site;
			Survey survey = host.survey;
			// Without a survey nothing is stored, but the dialog still closes.
			if (survey != null) {
				survey.addSite (site);
				host.survey.sortSites();
				if (host.useDatabase) {
					SurveyDatabase.insertOrUpdateSite (site, false);
				}
				host.handler.post (host.refreshSiteList);
			}
			fragment.dismiss(); // Close this dialog
		} else {
			Toast toast = Toast.makeText (fragment.requireContext(), fragment.errors, Toast.LENGTH_SHORT);
			toast.show();
		}
	}
	// End of "saveSite" method
//***************************

	// formatCoordinate method
	public final String formatCoordinate(double coordinate) {
		// Up to six decimals with trailing zeros dropped. For example, 45.1234567 gives
		// "45.123457" and 12.50 gives "12.5", with a point in every locale, as saveSite parses it.
		DecimalFormat latLonFormat = new DecimalFormat("0.######", DecimalFormatSymbols.getInstance(Locale.US));
		return latLonFormat.format(coordinate);
	} // End of formatCoordinate() method

} // End of SiteClonerFragment class
//***********************************************************************
