/*
 * Click listener whose kind picks one of two actions. Kind 0 turns a click into a long click on
 * the same view. Any other kind opens SyncWizActivity from the current TSSActivity, first storing
 * that activity's view model in the shared ViewModelRegistry under a fresh key that travels in the
 * intent. If DeviceManager is not reading, a message is shown instead.
 */
package app.settings;

import android.content.Intent;
import android.view.View;

import com.pelsavik.android.tss.SyncWizActivity;
import com.pelsavik.android.tss.TSSActivity;

import app.device.DeviceManager;
import app.registry.ViewModelRegistry;
import app.survey.SurveyViewModel;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public final class ClickActions implements View.OnClickListener {

    public static final ClickActions LONG_PRESS_ACTION = new ClickActions(0);

    public static final ClickActions SYNC_WIZARD_ACTION = new ClickActions(1);

    public final int kind;

    public ClickActions(int kind) {
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        // Only kind 0 is special; every other value, including 1, takes the wizard path.
        switch(kind) {
            case 0:
                view.performLongClick();
                break;
            default:
                TSSActivity tss = TSSActivity.current;
                // With no current activity the click does nothing.
                if (tss != null) {
                    if (DeviceManager.isReading()) {
                        // The registry is created on first use and shared by every later click.
                        if (ViewModelRegistry.instance == null) {
                            ViewModelRegistry.instance = new ViewModelRegistry();
                        }
                        ViewModelRegistry registry = ViewModelRegistry.instance;
                        SurveyViewModel viewModel = tss.viewModel;
                        String regKey;
                        // Holding the registry lock makes the key search and the insert one step,
                        // so two clicks cannot claim the same key. Example: with K0 and K1 taken
                        // and keyCounter at 0, the loop stops at 2, stores under K2 and returns
                        // "K2", and the next search starts from 2. The entry is a WeakReference,
                        // so the registry alone does not keep the view model reachable.
                        synchronized (registry) {
                            // advance to the first unused key
                            while (((HashMap) registry.entries).containsKey("K" + registry.keyCounter)) {
                                registry.keyCounter++;
                            }
                            ((HashMap) registry.entries).put("K" + registry.keyCounter, new WeakReference<>(viewModel));
                            regKey = "K" + registry.keyCounter;
                        }
                        Intent wizardIntent = new Intent(tss, SyncWizActivity.class);
                        // pass registry id to use correct ViewModel
                        wizardIntent.putExtra("ViewModel", regKey);
                        tss.selectionLauncher.launch(wizardIntent);
                    } else {
                        // This path is taken when DeviceManager.isReading() is false.
                        tss.showActivationResult("Please connect to a voltmeter before launching the GPS Sync Wizard.");
                    }
                }
        }
    }

}
