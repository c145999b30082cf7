package app.survey;

import android.view.View;
import android.widget.Toast;

import app.data.GpsFix;

/**
 * Action 0 refills from the site, 1 copies the last GPS fix, 2 saves, and any other value closes
 * the dialog.
 */
public final class SiteClonerButtonListener implements View.OnClickListener {
	public final int action;
	public final SiteClonerFragment fragment;

	public SiteClonerButtonListener (SiteClonerFragment f, int i) {
		action = i;
		fragment = f;
	}

	@Override
	public final void onClick (View v) {
		switch (action) {
			case 0:  // Populate from current site fields:
				fragment.populateFields();
				break;

			case 1: {  // Populate GPS coordinates from current location:
				GpsFix recent = fragment.host.getCurrentFix();
				// With no cached fix, the fields keep their text and only a short toast is shown.
				if (recent != null)  {
					fragment.latitude.setText(fragment.formatCoordinate (recent.latitude));
					fragment.longitude.setText(fragment.formatCoordinate (recent.longitude));
				}	else 	{
					String text = "No Current Location";
					Toast toast = Toast.makeText (fragment.requireContext(), text, Toast.LENGTH_SHORT);
					toast.show();
				}
				break;
			}

			case 2:  // Save the newly edited site data
				SiteClonerFragment.saveSite(fragment);
				break;

			default:  // All done with this fragment screen
				fragment.dismiss();
				break;
		}
	}
}
// End of SiteClonerButton Listener class
//***************************************************************************************************************
