/*
 * Builds the voltmeter settings screen. onCreateView inflates the layout and registers a result
 * launcher. It gives its two reading TextViews to TSSActivity.current, fills the range and style
 * spinners, and attaches listeners that receive integer codes. deviceState is not assigned here.
 * refreshView copies the unit settings and shunt-unit mode from it and starts readings unless it
 * is loading. Once the view exists, refreshView posts a VoltmeterUpdater to run after the current
 * message.
 */
package com.pelsavik.android.tss.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;


import app.data.SensorConfig;
import app.device.DeviceManager;
import app.math.MeterSettings;
import app.settings.VoltmeterFocusListener;
import app.settings.VoltmeterItemSelectedListener;
import app.settings.VoltmeterUpdater;
import app.survey.SurveyViewModel;

import app.device.ActivityResultHandler;
import com.pelsavik.android.mcmlibs.controls.CheckButton;
import com.pelsavik.android.mcmlibs.controls.CustomEditText;
import com.pelsavik.android.mcmlibs.controls.RoundedOutlinedSpinner;
import com.pelsavik.android.tss.TSSActivity;
import com.mcmiller.sitesurvey.R;

import app.ui.DeviceClickListener;

import java.text.DecimalFormat;

public class VoltmeterFragment extends Fragment {
	
	public static final int
		DEFAULT_INDEX = 0;
	
	public RoundedOutlinedSpinner rangeSpinner, styleSpinner;
	public TextView deviceNameView, volts1View, shuntUnitView;
	public CustomEditText shuntAmpsEdit, shuntMvEdit, multiplierEdit;
	public CheckButton milliCheck, calculatedCheck;

	public SurveyViewModel deviceState;
	public SensorConfig shuntProfile;
	/**
	 * Registered in onCreateView, which runs before the fragment reaches STARTED, as androidx
	 * requires for registerForActivityResult.
	 */
	public ActivityResultLauncher<android.content.Intent> pickerLauncher;
	
	/**
	 * Set only at the end of onCreateView, so refreshView posts the updater only after every view
	 * field has been assigned.
	 */
	public boolean viewReady = false;
	/**
	 * Starts true; refreshView sets it true when there is no survey or the survey has no shunt
	 * units, and it picks "mV" or "V" for the shunt label.
	 */
	public boolean milliMode = true;
	
	public DeviceClickListener deviceClick = 
			new DeviceClickListener(this, 13);

	public VoltmeterItemSelectedListener
			rangeSelect = new VoltmeterItemSelectedListener(this, 0),
			styleSelect = new VoltmeterItemSelectedListener(this, 1);
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		
		View interfaceScreen = inflater.inflate(R.layout.voltmeter_fragment, parent, false);
		
		pickerLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultHandler(TSSActivity.current, 3));
		
		deviceNameView = interfaceScreen.findViewById(R.id.btnDevice);
		deviceNameView.setOnClickListener(deviceClick);
		// A null state shows "Select Voltmeter", and a loading state shows "Manual Entry Mode";
		// deviceNameView is assigned above, so the label is set now.
		setDeviceName(deviceState == null ? null : deviceState.loading ? "Manual Entry Mode" : deviceState.deviceLabel);
		
		volts1View = interfaceScreen.findViewById(R.id.txtVolts1); // view to display readings
		TextView volts2View = interfaceScreen.findViewById(R.id.txtVolts2);
		TSSActivity mainActivity = TSSActivity.current;
		// The main activity writes readings into these views, so they must be replaced each time
		// the layout is inflated.
		mainActivity.readingText = volts1View;
		mainActivity.secondaryReadingText = volts2View;
		
		rangeSpinner = interfaceScreen.findViewById(R.id.rosRange);
		rangeSpinner.setOnItemSelectedListener(rangeSelect);
		rangeSpinner.setOptions(DeviceManager.getOptionNames());
		
		styleSpinner = interfaceScreen.findViewById(R.id.rosStyle);
		styleSpinner.setOnItemSelectedListener(styleSelect);
		styleSpinner.setOptions(MeterSettings.modesShort);
        
        milliCheck = interfaceScreen.findViewById(R.id.checkMilli);
        milliCheck.setOnClick(new VoltmeterUpdater(this, 1));
        
		calculatedCheck = interfaceScreen.findViewById(R.id.checkCalculated);
		calculatedCheck.setOnClick(new VoltmeterUpdater(this, 2));
		
		shuntUnitView = interfaceScreen.findViewById(R.id.lblShuntMV);
		// Uses milliMode as it stands before refreshView recomputes it below.
		shuntUnitView.setText(milliMode ? "mV" : "V");
		
        shuntAmpsEdit = interfaceScreen.findViewById(R.id.editShuntAmps);
        shuntAmpsEdit.setOnFocusChangeListener(new VoltmeterFocusListener(this, 0));
        
        shuntMvEdit = interfaceScreen.findViewById(R.id.editShuntMV);
        shuntMvEdit.setOnFocusChangeListener(new VoltmeterFocusListener(this, 1));
        
        multiplierEdit = interfaceScreen.findViewById(R.id.editMultiplier);
        multiplierEdit.setOnFocusChangeListener(new VoltmeterFocusListener(this, 2));


        viewReady = true;
        // viewReady is set first so that this call posts the updater.
        refreshView();

        return interfaceScreen;
	}
	
	
	@Override
	public final void onStart() {
		super.onStart();
		// A null deviceState also starts readings; only a loading state holds them back.
		if (deviceState == null || !deviceState.loading) DeviceManager.startReadings(false);
	}


	public final void refreshView() {
		
		if (deviceState != null) {
			shuntProfile = deviceState.unitSettings;
			milliMode = deviceState.survey == null || deviceState.survey.noShuntUnits();
			if (!deviceState.loading) DeviceManager.startReadings(false);
		}
        
    	// The no-argument Handler binds to the calling thread's looper, so the update runs after
    	// the current message.
    	if (viewReady) new Handler().post(new VoltmeterUpdater(this, 0));
	}


	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	
	public final String formatVolts(double volts) {
		// Prints at most three decimals and no trailing zeros: 1.5 gives "1.5", 2.34567 gives
		// "2.346" and 3.0 gives "3".
		return new DecimalFormat("0.###").format(volts);
	}
	
	
	public final void setDeviceName(String name) {
		// A null name falls back to "Select Voltmeter"; before the view exists, the call does
		// nothing.
		if (deviceNameView != null) deviceNameView.setText(name == null ? "Select Voltmeter" : name);
	}
}
