package com.pelsavik.android.tss.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.t;

import contract.DocumentPickerContract;

import app.data.SensorConfig;
import app.device.DeviceManager;
import app.math.MeterSettings;
import app.settings.VoltmeterFocusListener;
import app.settings.VoltmeterItemSelectedListener;
import app.settings.VoltmeterUpdater;
import app.survey.SurveyViewModel;

import com.google.android.material.datepicker.i_2;
import com.pelsavik.android.mcmlibs.controls.CheckButton;
import com.pelsavik.android.mcmlibs.controls.CustomEditText;
import com.pelsavik.android.mcmlibs.controls.RoundedOutlinedSpinner;
import com.pelsavik.android.tss.TSSActivity;
import com.mcmiller.sitesurvey.R;

import listener.DeviceClickListener;

import java.text.DecimalFormat;

/**
 * Voltmeter screen with range and style spinners, shunt amps, millivolt and multiplier fields, and
 * the main and secondary reading views.
 */
public class VoltmeterFragment extends t {
	
	public static final int
		DEFAULT_INDEX = 0;
	
	public RoundedOutlinedSpinner rangeSpinner, styleSpinner;
	public TextView deviceNameView, volts1View, lblShuntMV;
	public CustomEditText editShuntAmps, editShuntMV, editMultiplier;
	public CheckButton checkMilli, checkCalculated;

	public SurveyViewModel deviceState;
	public SensorConfig shuntProfile;
	public androidx.activity.result.c_2 pickerLauncher;
	
	public boolean viewReady = false;
	public boolean milliMode = true;
	
	public DeviceClickListener deviceClick = 
			new DeviceClickListener(this, 13);

	public VoltmeterItemSelectedListener
			rangeSelect = new VoltmeterItemSelectedListener(this, 0),
			styleSelect = new VoltmeterItemSelectedListener(this, 1);
	
	@Override
	public final View F(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		
		View interfaceScreen = inflater.inflate(R.layout.voltmeter_fragment, parent, false);
		
		pickerLauncher = T(
				new DocumentPickerContract(),
				new i_2(this, 17));
		
		deviceNameView = interfaceScreen.findViewById(R.id.btnDevice);
		deviceNameView.setOnClickListener(deviceClick);
		// A null state shows "Select Voltmeter", and a loading state shows "Manual Entry Mode".
		setDeviceName(deviceState == null ? null : deviceState.loading ? "Manual Entry Mode" : deviceState.deviceName);
		
		volts1View = interfaceScreen.findViewById(R.id.txtVolts1); // view to display readings
		TextView volts2View = interfaceScreen.findViewById(R.id.txtVolts2);
		TSSActivity scanner = TSSActivity.current;
		// Reading views are handed to the main activity, so TSSActivity.current must be non-null
		// here.
		scanner.readingText = volts1View;
		scanner.secondaryReadingText = volts2View;
		
		rangeSpinner = interfaceScreen.findViewById(R.id.rosRange);
		rangeSpinner.setOnItemSelectedListener(rangeSelect);
		rangeSpinner.setOptions(DeviceManager.getOptionNames());
		
		styleSpinner = interfaceScreen.findViewById(R.id.rosStyle);
		styleSpinner.setOnItemSelectedListener(styleSelect);
		styleSpinner.setOptions(MeterSettings.modesShort);
        
        checkMilli = interfaceScreen.findViewById(R.id.checkMilli);
        checkMilli.setOnClick(new VoltmeterUpdater(this, 1));
        
		checkCalculated = interfaceScreen.findViewById(R.id.checkCalculated);
		checkCalculated.setOnClick(new VoltmeterUpdater(this, 2));
		
		lblShuntMV = interfaceScreen.findViewById(R.id.lblShuntMV);
		// Uses milliMode as it stands now; refreshView below may change it afterwards.
		lblShuntMV.setText(milliMode ? "mV" : "V");
		
        editShuntAmps = interfaceScreen.findViewById(R.id.editShuntAmps);
        editShuntAmps.setOnFocusChangeListener(new VoltmeterFocusListener(this, 0));
        
        editShuntMV = interfaceScreen.findViewById(R.id.editShuntMV);
        editShuntMV.setOnFocusChangeListener(new VoltmeterFocusListener(this, 1));
        
        editMultiplier = interfaceScreen.findViewById(R.id.editMultiplier);
        editMultiplier.setOnFocusChangeListener(new VoltmeterFocusListener(this, 2));


        // Must be set before refreshView, or the updater is not posted.
        viewReady = true;
        refreshView();

        return interfaceScreen;
	}
	
	
	@Override
	public final void N() {
		D = true;
		// Readings start only when there is no state or it is not loading.
		if (deviceState == null || !deviceState.loading) DeviceManager.startReadings(false);
	}


	/**
	 * Copies shunt settings and milli mode from the device state, then posts the view update to
	 * the current thread's looper so it runs after the current pass.
	 */
	public final void refreshView() {
		
		if (deviceState != null) {
			shuntProfile = deviceState.unitSettings;
			milliMode = deviceState.survey.isMilli();
			if (!deviceState.loading) DeviceManager.startReadings(false);
		}
        
    	if (viewReady) new Handler().post(new VoltmeterUpdater(this, 0));
	}


	@Override
	public final void E(Bundle savedInstanceState) {
		super.E(savedInstanceState);
		
	}
	
	
	public final String formatVolts(double vlts) {
		// Shows up to three decimals with no trailing zeros: 1.23456 gives "1.235" and 2.0 gives
		// "2".
		return new DecimalFormat("0.###").format(vlts);
	}
	
	
	public final void setDeviceName(String name_) {
		// Does nothing before the view exists. A null name shows "Select Voltmeter".
		if (deviceNameView != null) deviceNameView.setText(name_ == null ? "Select Voltmeter" : name_);
	}
}
