/*
 * Lists devices found by Bluetooth discovery, plus one USB entry, in a RecyclerView and lets the
 * user run the scan again. onCreate wires the click zones, an adapter over the devices list and a
 * ScanReceiver that carries its own IntentFilter, then calls startScan. startScan resets the
 * lists, registers the receiver on the application context, turns Bluetooth on or starts
 * discovery, and starts a background thread that cancels discovery after SCAN_TIMEOUT_MS. The
 * receiver and the click listeners are each built with this activity, whose scanning flag,
 * foundDevices and devices are public fields; showScanFinished swaps the progress bar back for the
 * scan button.
 */
package com.pelsavik.android.mcmlibs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.connect.ScanReceiver;
import app.device.DeviceScanClickListener;
import app.device.ItemAdapter;

import com.pelsavik.android.mcmlibs.general.MyApplication;
import com.mcmiller.sitesurvey.R;

import base.BaseActivity;

import ftdi.FtdiInitializer;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * A class that controls the scanning for devices with Bluetooth.
 */
public class DeviceScanActivity extends BaseActivity {
    public static final String[] targetDeviceNames = new String[] { "MCM-iBTVM", "MCM-VADER" };
    public ScanReceiver discoveryReceiver;
    public BluetoothAdapter bluetoothAdapter;
    public RecyclerView deviceRecycler;
    public ItemAdapter deviceAdapter;
    public ProgressBar progressBar;
    public Button scanButton;
    /**
     * Set true by startScan; the timeout thread cancels discovery only while this is still true.
     */
    public boolean scanning = false;
    public static final long SCAN_TIMEOUT_MS = 15000;

    /**
     * Emptied at the start of every scan.
     */
    public HashSet<BluetoothDevice> foundDevices = new HashSet<>();
    /**
     * Label list handed to deviceAdapter when it is created; startScan appends the USB entry to
     * it.
     */
    public ArrayList<String> devices = new ArrayList<>();
    /**
     * The second argument tells the four listener objects apart; codes 1 to 3 are attached in
     * onCreate to the cancel zone, the no-touch zone and the scan button.
     */
    public final DeviceScanClickListener itemClickListener = new DeviceScanClickListener(this, 0);
    public final DeviceScanClickListener cancelClickListener = new DeviceScanClickListener(this, 1);
    public final DeviceScanClickListener noTouchClickListener = new DeviceScanClickListener(this, 2);
    public final DeviceScanClickListener scanClickListener = new DeviceScanClickListener(this, 3);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_scan);
        findViewById(R.id.cancelZone).setOnClickListener(cancelClickListener);
        findViewById(R.id.noTouchZone).setOnClickListener(noTouchClickListener);

        progressBar = findViewById(R.id.deviceScanProgressBar);
        scanButton = findViewById(R.id.btnScan);
        scanButton.setOnClickListener(scanClickListener);

        deviceRecycler = findViewById(R.id.deviceRecycler);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        deviceRecycler.setLayoutManager(mLayoutManager);
        deviceAdapter = new ItemAdapter(this, devices, 0);
        deviceRecycler.setAdapter(deviceAdapter);
        deviceRecycler.setHasFixedSize(false);

        final IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The receiver keeps the filter, and startScan reads it back as registeredContext, so
        // registration covers discovery finished, device found and adapter state change.
        discoveryReceiver = new ScanReceiver(this, filter);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // The first scan starts as soon as the screen is built, without a button press.
        startScan();
    }

    /**
     * Clears the found devices and the list before registering the receiver, so a rescan starts
     * empty and no entries from the previous run are kept. Hides the scan button and shows the
     * progress bar.
     */
    public final void startScan() {
        scanning = true;
        scanButton.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        foundDevices.clear();
        deviceAdapter.items.clear();
        // A VoltTab on the USB port (the FTDI device FtdiInitializer connects) is listed as
        // "VoltTab", which DeviceScanClickListener returns as a USB choice.
        FtdiInitializer usb = new FtdiInitializer();
        usb.enumerateDevices(this);
        if (usb.device != null) devices.add("VoltTab");
        deviceAdapter.notifyDataSetChanged();
        // Registration goes through the application context, so the matching unregister call has
        // to use that same context.
        MyApplication.getAppContext().registerReceiver(discoveryReceiver, (IntentFilter) discoveryReceiver.registeredContext);
        // When Bluetooth is off this only requests enabling and starts no discovery here.
        enableBluetooth();
        // The wait runs on its own thread because it sleeps for the full 15000 ms, which on the UI
        // thread would freeze the screen.
        new Thread(this::stopScanAfterTimeout).start();
    }

    /** Ends a discovery still running after SCAN_TIMEOUT_MS; the finished broadcast follows. */
    public final void stopScanAfterTimeout() {
        // An interrupt cuts the sleep short without skipping the check below, so the cancel could
        // then happen before the timeout.
        try {
            Thread.sleep(SCAN_TIMEOUT_MS);
        } catch (InterruptedException ignored) {
        }
        if (scanning && bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
    }

    /** Scan over: the progress bar gives way to the scan button. */
    public final void showScanFinished() {
        progressBar.setVisibility(View.INVISIBLE);
        scanButton.setVisibility(View.VISIBLE);
    }

    public final void enableBluetooth() {
        if (!bluetoothAdapter.isEnabled()) {
            // enable() returns false when the request cannot be started; the toast is the only
            // report, and the progress bar stays visible.
            if (!bluetoothAdapter.enable())
                Toast.makeText(this, "Could not enable Bluetooth", Toast.LENGTH_SHORT).show();
        }
        else
            bluetoothAdapter.startDiscovery();
    }
}
