/*
 * Sets up the settings screen and fills it from stored preferences, the device settings singleton
 * and the open survey. onCreateView inflates the layout and binds only the survey settings
 * section; onViewCreated binds every other control, attaches listeners and help texts, and sets
 * initialized last. Each onResume reads the preference store into the list and proximity controls,
 * then calls refreshSettings and loadSurveyInfo, in that order, to sync the interruption, GPS
 * sync, cycle, AC rate, shunt units and leap second controls. Help texts live in one map keyed by
 * view and share a single long-click listener.
 */
package app.settings;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.pelsavik.android.mcmlibs.controls.CheckButton;
import com.pelsavik.android.mcmlibs.controls.CustomEditText;
import com.pelsavik.android.mcmlibs.controls.MCMToggleButton;
import com.pelsavik.android.mcmlibs.controls.RoundedOutlinedSpinner;
import com.mcmiller.sitesurvey.R;

import app.common.FragmentAction;
import app.data.Survey;
import app.database.SurveyDatabase;
import app.device.DeviceManager;
import app.gps.GpsState;
import app.survey.SurveyViewModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class SettingsFragment extends Fragment
{
    /**
     * Assigned once, to 0, by the static initializer below.
     */
    public static final int DEFAULT_TAB;

    static
    {
        DEFAULT_TAB = 0;
    }

    /**
     * May be null or hold a closed survey; loadSurveyInfo and refreshSettings both handle these
     * cases instead of assuming an open survey.
     */
    public SurveyViewModel survey;
    /**
     * Becomes true only at the end of onViewCreated, once every control field has been bound.
     */
    public boolean initialized = false;

    // view elements
    public ScrollView scrollView;
    /**
     * getAbsoluteTop stops its upward walk at this layout, so offsets are measured from the top of
     * the scrolled content.
     */
    public ConstraintLayout scrollContentLayout;
    /**
     * Shown only while a survey is open and hidden otherwise by loadSurveyInfo.
     */
    public ConstraintLayout surveySettingsLayout;
    /**
     * Visible only while the survey's interruption flag is set, as decided in refreshSettings.
     */
    public ConstraintLayout interruptionLayout;
    /**
     * Visible only while the survey's GPS sync flag is set, as decided in refreshSettings.
     */
    public ConstraintLayout gpsSyncLayout;
    /**
     * Visibility follows the survey's selectShuntUnits flag in refreshSettings.
     */
    public ConstraintLayout shuntUnitsLayout;

    //region event handlers
    // click handlers
    public SettingsUpdater editDisplayedListener = new SettingsUpdater(this, 2);
    /**
     * Each listener keeps a reference to this fragment and an integer code that chooses which
     * setting it handles; listeners of the same class differ only in that code.
     */
    public SettingsUpdater enableAsFoundListener = new SettingsUpdater(this, 3);
    public SettingsUpdater interruptionListener = new SettingsUpdater(this, 4);
    public SpinnerSelectionListener acRateListener = new SpinnerSelectionListener(this, 3);
    public SettingsUpdater incompleteSitesListener = new SettingsUpdater(this, 5);
    public SettingsUpdater nearestSiteListener = new SettingsUpdater(this, 6);
    public SettingsUpdater gpsSyncListener = new SettingsUpdater(this, 7);
    public SettingsUpdater autoHideListener = new SettingsUpdater(this, 8);
    public SettingsUpdater metricListener = new SettingsUpdater(this, 0);
    public SettingsUpdater proximityCheckListener = new SettingsUpdater(this, 1);
    public SpinnerSelectionListener proximityListener = new SpinnerSelectionListener(this, 0);
    /**
     * This one instance is registered on all four on/off time and delay edits in onViewCreated, so
     * they share one code.
     */
    public FocusChangeListener numericFocusListener = new FocusChangeListener(this, 0);
    public FocusChangeListener leapSecondsFocusListener = new FocusChangeListener(this, 1);
    public FocusChangeListener preDomFocusListener = new FocusChangeListener(this, 2);
    public SpinnerSelectionListener nextPromptListener = new SpinnerSelectionListener(this, 1);

    // settings pane controls
    public TextView surveyNameText;
    public RoundedOutlinedSpinner techSpinner;
    public CheckButton editAsDisplayedCheck;
    public CheckButton enableAsFoundCheck;
    public MCMToggleButton shuntUnitsToggle;
    public CheckButton incompleteSitesCheck;
    public CheckButton nearestSiteCheck;
    public MCMToggleButton cycleStartToggle;
    public CheckButton proximityCheck;
    public TextView proximityLabel;
    public RoundedOutlinedSpinner proximitySpinner;
    public TextView syncWizardButton;
    public CheckButton autoHideCheck;
    public CheckButton currentInterruptionCheck;
    public CheckButton gpsSyncCheck;
    public CustomEditText onTimeEdit;
    public CustomEditText offTimeEdit;
    public CustomEditText onDelayEdit;
    public CustomEditText offDelayEdit;
    public RoundedOutlinedSpinner acRateSpinner;
    public MCMToggleButton metricToggle;
    public RoundedOutlinedSpinner nextPromptSpinner;
    public CustomEditText leapSecondsEdit;
    public CustomEditText preDomSampleEdit;

    // help text handling
    public HashMap helpTexts = new HashMap();
    /**
     * One instance is registered on every view passed to setHelpText, and that method also stores
     * the view's text in helpTexts.
     */
    public LongClickListener helpLongClickListener = new LongClickListener(this);
    //endregion

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.settings_fragment, container, false);
        // Only this layout is bound here; onViewCreated binds the rest from the same view.
        surveySettingsLayout = view.findViewById(R.id.surveySettingsLayout);
        // The inflated view is returned unchanged; the framework then passes it to onViewCreated,
        // where the remaining controls are bound.
        return view;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState)
    {
        // scrollView must be bound before scrollToView can do anything, because that method
        // returns early while it is null.
        scrollView = view.findViewById(R.id.scrollView);
        scrollContentLayout = view.findViewById(R.id.scrollViewContentLayout);

        // The help button gets its own help text for long presses and a click handler from
        // ClickActions.
        View helpButton = view.findViewById(R.id.txtHelp);
        setHelpText(helpButton, getString(R.string.settings_help));
        helpButton.setOnClickListener(ClickActions.LONG_PRESS_ACTION);

        // collect the children from the scroll panel
        surveyNameText = view.findViewById(R.id.txtSurveyName);
        techSpinner = view.findViewById(R.id.spinnerTech);
        nextPromptSpinner = view.findViewById(R.id.spinnerNextPrompt);
        nextPromptSpinner.setOnItemSelectedListener(nextPromptListener);
        // The help text goes on the inner view returned by getSpinner rather than on the wrapper
        // control, so long-click registration happens on that inner view.
        setHelpText(nextPromptSpinner.getSpinner(), getString(R.string.next_site_help));

        RoundedOutlinedSpinner displayGPSSpinner = view.findViewById(R.id.spinnerDisplayGPS);
        proximityCheck = view.findViewById(R.id.chkReqProx);
        proximityCheck.setOnClick(proximityCheckListener);
        setHelpText(proximityCheck, getString(R.string.req_prox_help));
        proximitySpinner = view.findViewById(R.id.spinnerProximity);
        proximitySpinner.setOnItemSelectedListener(proximityListener);
        setHelpText(proximitySpinner.getSpinner(), getString(R.string.prox_help));
        proximityLabel = view.findViewById(R.id.lblProximity);

        acRateSpinner = view.findViewById(R.id.spinnerACRate);
        acRateSpinner.setOnItemSelectedListener(acRateListener);

        incompleteSitesCheck = view.findViewById(R.id.chkIncompleteSitesOnly);
        incompleteSitesCheck.setOnClick(incompleteSitesListener);
        setHelpText(incompleteSitesCheck, getString(R.string.incomplete_sites_help));
        nearestSiteCheck = view.findViewById(R.id.chkGoToNearestSite);
        nearestSiteCheck.setOnClick(nearestSiteListener);
        setHelpText(nearestSiteCheck, getString(R.string.nearest_site_help));

        cycleStartToggle = view.findViewById(R.id.togCycleStart);
        // StateUpdater is built inline here with code 0; the shunt units toggle further down gets
        // its own StateUpdater with code 1.
        cycleStartToggle.setOnClick(new StateUpdater(this, 0));
        setHelpText(cycleStartToggle.getButton(), getString(R.string.toggle_start_help));

        autoHideCheck = view.findViewById(R.id.chkAutoHide);
        autoHideCheck.setOnClick(autoHideListener);
        setHelpText(autoHideCheck, getString(R.string.auto_hide_help));

        interruptionLayout = view.findViewById(R.id.interruptionLayout);
        gpsSyncLayout = view.findViewById(R.id.gpsSyncLayout);

        currentInterruptionCheck = view.findViewById(R.id.chkCurrentInterruption);
        currentInterruptionCheck.setOnClick(interruptionListener);
        gpsSyncCheck = view.findViewById(R.id.chkGPSSyncOnOff);
        gpsSyncCheck.setOnClick(gpsSyncListener);

        onTimeEdit = view.findViewById(R.id.editOnTime);
        onTimeEdit.setOnFocusChangeListener(numericFocusListener);
        setHelpText(onTimeEdit, getString(R.string.on_time_help));
        offTimeEdit = view.findViewById(R.id.editOffTime);
        offTimeEdit.setOnFocusChangeListener(numericFocusListener);
        setHelpText(offTimeEdit, getString(R.string.off_time_help));
        onDelayEdit = view.findViewById(R.id.editOnDelay);
        onDelayEdit.setOnFocusChangeListener(numericFocusListener);
        // Both delay edits share the delay_help template, filled with the upper-cased on or off
        // word, so only that word differs between their texts.
        setHelpText(onDelayEdit, getString(R.string.delay_help, getString(R.string.on).toUpperCase()));
        offDelayEdit = view.findViewById(R.id.editOffDelay);
        offDelayEdit.setOnFocusChangeListener(numericFocusListener);
        setHelpText(offDelayEdit, getString(R.string.delay_help, getString(R.string.off).toUpperCase()));

        leapSecondsEdit = view.findViewById(R.id.editLeapSeconds);
        leapSecondsEdit.setOnFocusChangeListener(leapSecondsFocusListener);
        setHelpText(leapSecondsEdit, getString(R.string.leap_sec_help));
        syncWizardButton = view.findViewById(R.id.btnSyncWiz);
        syncWizardButton.setOnClickListener(ClickActions.SYNC_WIZARD_ACTION);
        setHelpText(syncWizardButton, getString(R.string.sync_wiz_help));
        preDomSampleEdit = view.findViewById(R.id.editPreDomSec);
        preDomSampleEdit.setOnFocusChangeListener(preDomFocusListener);
        setHelpText(preDomSampleEdit, getString(R.string.predom_sample_help));

        shuntUnitsLayout = view.findViewById(R.id.shuntUnitsLayout);
        shuntUnitsToggle = view.findViewById(R.id.togShuntUnits);
        shuntUnitsToggle.setOnClick(new StateUpdater(this, 1));
        setHelpText(shuntUnitsToggle.getButton(), getString(R.string.toggle_shunt_units_help));

        editAsDisplayedCheck = view.findViewById(R.id.chkEditAsDisplayed);
        editAsDisplayedCheck.setOnClick(editDisplayedListener);
        setHelpText(editAsDisplayedCheck, getString(R.string.edit_displayed_help));
        enableAsFoundCheck = view.findViewById(R.id.chkEnableAsFound);
        enableAsFoundCheck.setOnClick(enableAsFoundListener);
        setHelpText(enableAsFoundCheck, getString(R.string.enable_as_found_help));

        metricToggle = view.findViewById(R.id.togMetric);
        metricToggle.setOnClick(metricListener);

        // Set last, so it is true only after every findViewById and listener assignment above has
        // run.
        initialized = true;
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Preferences are read again on every resume, so changes saved elsewhere appear when the
        // screen returns.
        boolean enable = app.prefs.PrefStore.getBoolean("pref50213");
        // setChecked is called only when the value differs from isOn(), so an unchanged value makes
        // no call.
        if (enable != incompleteSitesCheck.isOn())
            incompleteSitesCheck.setChecked(enable);
        enable = app.prefs.PrefStore.getBoolean("pref50214");
        if (enable != nearestSiteCheck.isOn())
            nearestSiteCheck.setChecked(enable);

        // handle required proximity check and proximity spinner
        enable = app.prefs.PrefStore.getBoolean("pref50216");
        // Unlike the two checks above, this one is set every time, and the label and spinner
        // visibility follow its value.
        proximityCheck.setChecked(enable);
        int visibility = enable ? View.VISIBLE : View.GONE;
        proximityLabel.setVisibility(visibility);
        proximitySpinner.setVisibility(visibility);
        // The stored integer is used directly as the spinner position.
        proximitySpinner.setSelection(app.prefs.PrefStore.getInt("pref50217"));

        enable = app.prefs.PrefStore.getBoolean("pref50215");
        autoHideCheck.setChecked(enable);

        enable = app.prefs.PrefStore.getBoolean("pref50218");
        metricToggle.setState(enable);

        // For example, a stored 2 selects index -1, a stored -1 selects index 2, and a stored 0 or
        // 1 selects that same index.
        int int_val = app.prefs.PrefStore.getInt("pref50219");
        // stored values 2 and -1 map to swapped spinner indexes
        nextPromptSpinner.setSelection(int_val == 2 ? -1 : (int_val == -1 ? 2 : int_val));

        // loadSurveyInfo runs after refreshSettings, so with a survey open its shunt units state
        // and visibility are set again there, to the same values.
        refreshSettings();
        // Runs after refreshSettings, so with a survey open its shunt toggle values are the ones
        // left in place.
        loadSurveyInfo();
    }

    //region Survey info & settings management
    public final void loadSurveyInfo()
    {
        // With no view model or no open survey, only the survey settings section is hidden; the
        // other controls keep whatever they showed before.
        if (survey != null && survey.isSurveyOpen())
        {
            Survey s = survey.survey;
            surveyNameText.setText(s.surveyName);

            // Reads every TechName row from the Techs table. Any exception is swallowed, which
            // leaves data partly filled or empty. The cursor is closed in finally even when the
            // query fails.
            SurveyDatabase database = new SurveyDatabase();
            List<String> data = new ArrayList<>();
            Cursor c = null;
            try
            {
                database.openWritableDatabase();
                c = database.db.query(false, "Techs", new String[] { "TechName" }, null, null, null, null, null, null);

                if (c.moveToFirst())
                    do { data.add(c.getString(0)); } while (c.moveToNext());
            }
            catch (Exception e) { }
            finally {
                if (c != null) try { c.close(); } catch (Exception e) {}
            }
            // Sorting happens before setOptions, so spinner positions match list indexes in the
            // search below.
            Collections.sort(data, String.CASE_INSENSITIVE_ORDER);
            database.close();

            techSpinner.setOptions(data);
            String tn = s.techName;
            // falls back to the first entry when the tech is not found
            int i;
            // The search runs from the last index down to 1 and leaves i at 0 when nothing
            // matches. With [Ann, Bob, Cy] and tech Bob, i goes 2 (Cy, no match) then 1 (match),
            // giving 1; with tech Zed, i stops at 0. With an empty list the loop never runs and i
            // stays -1.
            for (i = data.size() - 1; i > 0 && !data.get(i).equals(tn); i--) { }
            techSpinner.setSelection(i);

            // The survey flags decide whether these checks are shown; the edit check's state comes
            // from the survey, while the as-found check's state comes from the view model.
            editAsDisplayedCheck.setVisibility(s.toggleAsDisplayed ? View.VISIBLE : View.GONE);
            editAsDisplayedCheck.setChecked(s.editAsDisplayed);
            enableAsFoundCheck.setVisibility(s.allowAsFound? View.VISIBLE : View.GONE);
            enableAsFoundCheck.setChecked(survey.enableAsFound);

            shuntUnitsToggle.setVisibility(s.selectShuntUnits ? View.VISIBLE : View.GONE);
            // The toggle is on when the survey reports shunt units, meaning noShuntUnits() is
            // false.
            shuntUnitsToggle.setState(!s.noShuntUnits());

            surveySettingsLayout.setVisibility(View.VISIBLE);
        }
        else
            surveySettingsLayout.setVisibility(View.GONE);
    }

    /**
     * Repopulate settings pane from settings
     */
    public final void refreshSettings()
    {
        // Any exception ends the whole refresh silently, so controls after the failing line keep
        // their previous values.
        try
        {
            // With no survey, a freshly constructed Survey supplies default flag values, so the
            // controls still get filled.
            Survey s = (this.survey == null || this.survey.survey == null) ? new Survey() : this.survey.survey;

            // handle Current Interruption check and on/Off times
            boolean enable = s.interruption;
            currentInterruptionCheck.setChecked(enable);
            // Device timing values are shown as plain decimal millisecond strings; the same
            // singleton settings feed all five edits.
            onTimeEdit.setText(String.valueOf(DeviceManager.getInstance().settings.onTimeMs));
            offTimeEdit.setText(String.valueOf(DeviceManager.getInstance().settings.offTimeMs));
            onDelayEdit.setText(String.valueOf(DeviceManager.getInstance().settings.onDelayMs));
            offDelayEdit.setText(String.valueOf(DeviceManager.getInstance().settings.offDelayMs));
            preDomSampleEdit.setText(String.valueOf(DeviceManager.getInstance().settings.intervalMs));
            // The on/off and delay edits are filled even when hidden, so they already hold current
            // values when interruption is turned on.
            interruptionLayout.setVisibility(enable ? View.VISIBLE : View.GONE);

            // handle GPS sync
            enable = s.useGpsSync;
            gpsSyncCheck.setChecked(enable);
            // Like the interruption block, the sync section is hidden while its check is off.
            gpsSyncLayout.setVisibility(enable ? View.VISIBLE : View.GONE);

            // system cycle toggle (note reversed)
            cycleStartToggle.setState(!DeviceManager.getInstance().settings.autoRange);
            // The AC rate spinner index is DeviceManager.acRate itself, so spinner entries must stay
            // in the same order as the mode values.
            acRateSpinner.setSelection(DeviceManager.acRate);

            // shunt units toggle
            shuntUnitsLayout.setVisibility(s.selectShuntUnits ? View.VISIBLE : View.GONE);
            // Sets the same toggle state that loadSurveyInfo sets again later for an open survey.
            shuntUnitsToggle.setState(!s.noShuntUnits());

            // leap seconds
            leapSecondsEdit.setText(String.valueOf(GpsState.current()));
        }
        catch(Exception ex) {}
    }
    //endregion

    //region helper methods
    /**
     * Run a FragmentAction for the view on a background thread
     */
    public static void scrollToView(SettingsFragment fragment, View v)
    {
        // Does nothing until onViewCreated has bound scrollView, or when no target view is given.
        if (fragment.scrollView != null && v != null)
        {
            // Each call starts a new thread that runs a FragmentAction built with code 2; nothing
            // here waits for that thread or cancels it.
            Thread task = new Thread(new FragmentAction(fragment, v, 2));
            task.start();
        }
    }

    /**
     * Get absolute top of target relative to scroll panel
     */
    public final int getAbsoluteTop(View target)
    {
        // The recursion ends at the scroll content layout, which counts as offset 0.
        if (target == scrollContentLayout)
            return 0;

        // Adds each view's top offset within its parent while walking up. For example, a view at
        // top 20 inside a layout whose top is 100 within the content gives 20 + 100 + 0 = 120.
        return target.getTop() + getAbsoluteTop((View) target.getParent());
    }

    /**
     * Attach hidden help text to a view and add the shared long-click listener
     * @param view View that has help text
     * @param text Help text
     */
    public final void setHelpText(View view, String text)
    {
        // Calling this again for the same view replaces its text; the shared long-click listener
        // is set again each time.
        helpTexts.put(view, text);
        view.setOnLongClickListener(helpLongClickListener);
    }
    //endregion
}
