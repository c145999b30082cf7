/*
 * Runs a camera preview that feeds frames to a code detector and closes with the first decoded
 * text as its result. onCreate only binds the surface view, while onResume builds the detector,
 * camera feed and frame processor afresh each time and installs the result processor under the
 * detector's lock. onPause stops the feed and releases its processor under the feed's lock.
 * finishWithResult always returns RESULT_OK with a boolean "Action" extra and, when present, an
 * "Input" string, so a caller tells a scan from a back press by Action, not by result code.
 */
package com.pelsavik.android.mcmlibs;

import android.content.Intent;
import android.os.Bundle;
import android.view.SurfaceView;

import app.device.ScannerSurfaceCallback;

import com.mcmiller.sitesurvey.R;

import codec.DetectorHandle;
import codec.DetectorOptions;

import camera.CameraFeed;
import camera.FrameProcessor;

import detector.CodeDetector;

import base.BaseActivity;

public class BarcodeScanner extends BaseActivity {
    public SurfaceView surfaceView;
    public CameraFeed cameraFeed;
    public CodeDetector codeDetector;
    public final ScannerSurfaceCallback callback = new ScannerSurfaceCallback(this);
    public final static int unusedFlag = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_scanner);
        surfaceView = findViewById(R.id.surfaceView);
    }

    @Override
    public final void onResume() {
        super.onResume();
        DetectorOptions options = new DetectorOptions();
        options.formats = 256;
        DetectorHandle detector = new DetectorHandle(this, options);
        codeDetector = new CodeDetector(detector);
        cameraFeed = new CameraFeed();
        cameraFeed.context = this;
        cameraFeed.previewWidth = 1920;
        cameraFeed.previewHeight = 1080;
        cameraFeed.useFlash = true;
        cameraFeed.scannerCallback = new FrameProcessor(cameraFeed, codeDetector);
        surfaceView.getHolder().addCallback(callback);
        // The first detection ends the scan with its text, on the UI thread.
        CodeDetector.Processor processor = values -> {
            if (!values.isEmpty())
                runOnUiThread(() -> finishWithResult(true, values.get(0)));
        };
        // The processor is assigned while holding processorLock, so any other code that
        // synchronizes on that lock sees either no processor or the complete lambda.
        synchronized (codeDetector.processorLock) {
            codeDetector.processor = processor;
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (cameraFeed != null) {
            // Stop the camera and release its frame processing
            synchronized (cameraFeed.lock) {
                cameraFeed.stop();
                cameraFeed.scannerCallback.release();
            }
        }
    }

    public final void finishWithResult(boolean action, String input) {
        Intent intent = new Intent();
        intent.putExtra("Action", action);
        if (input != null)
            intent.putExtra("Input", input);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public final void onBackPressed() {
        // Back leaves through the same path as a scan, with Action false and no Input, still under
        // RESULT_OK.
        finishWithResult(false, null);
    }

}
