/*
 * Handles a view click according to the kind fixed at construction, casting host to the activity
 * type that kind expects. Kinds 9, 11 and 13 act on their own screens, and every other kind
 * finishes the host.
 */
package app.ui;

import android.app.Activity;
import android.view.View;

import com.pelsavik.android.tss.SplashActivity;
import com.pelsavik.android.tss.TSSActivity;

/**
 * Click handler of several screens, by kind: 6 Information OK and 10 QLM web view Close finish
 * the host; 9 Splash Retry hides the button and asks for the permissions again, which re-runs
 * the start-up check; 11 toggles the main screen's site table; 13 picks the meter through the
 * Bluetooth permission check and the device scan screen.
 */
public class DeviceClickListener implements View.OnClickListener {
    /**
     * Cast per kind in onClick, so a host of the wrong type throws ClassCastException only when
     * the view is clicked.
     */
    public final Object host;
    public final int kind;

    public DeviceClickListener(Object host, int kind) {
        this.host = host;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 9: {
                SplashActivity splash = (SplashActivity) host;
                splash.retryButton.setVisibility(View.GONE);
                splash.licenseChecker.requestMissing();
                break;
            }
            case 11: {
                TSSActivity tss = (TSSActivity) host;
                // Flips whatever tableVisible value the view model holds at the moment of the
                // click.
                tss.setTableVisible(!tss.viewModel.tableVisible);
                break;
            }
            case 13:
                // Ignores host and goes through the static TSSActivity.current instead.
                TSSActivity.current.checkBluetoothPermissions();
                break;
            default:
                ((Activity) host).finish();
                break;
        }
    }
}
