/*
 * Shows a text-input dialog whose extras set the title, the initial text ("PlaceHolder"), button
 * labels, colors, and whether Cancel and a scan button appear. The OK, Cancel and scan buttons get
 * PromptClickListener objects built with this activity and codes 1, 2 and 0. When "Scan" is true,
 * onCreate registers a result launcher and a PermissionRequester for the camera whose callback
 * launches BarcodeScanner. The scanner's result then replaces the field's text when a code was
 * decoded. Message color and background color are applied to the title, the input field and the
 * three rows.
 */
package com.pelsavik.android.mcmlibs;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;

import androidx.activity.result.contract.ActivityResultContracts;

import app.device.PromptClickListener;
import app.math.PermissionRequester;

import com.mcmiller.sitesurvey.R;

import base.BaseActivity;

/**
 * A class that controls a button-prompt system.
 */
public class PromptActivity extends BaseActivity {
    /**
     * Only the camera permission is requested before BarcodeScanner is launched.
     */
    public static final String[] permissions = new String[] { Manifest.permission.CAMERA };
    /**
     * Null unless the Scan extra was true; the permission callback uses it, so it is assigned
     * before permissionRequester is built.
     */
    public ActivityResultLauncher<Intent> scanLauncher = null;
    public int subject = -1;
    public EditText inputField;
    public final PromptClickListener okClickListener = new PromptClickListener(this, 1);
    public final PromptClickListener cancelClickListener = new PromptClickListener(this, 2);
    public PermissionRequester permissionRequester;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prompt);
        String posText = getIntent().getStringExtra("PosText");
        String negText = getIntent().getStringExtra("NegText");
        String title = getIntent().getStringExtra("Title");
        String placeHolder = getIntent().getStringExtra("PlaceHolder");
        int messageColor = getIntent().getIntExtra("MessageColor", Color.BLACK);
        int backgroundColor = getIntent().getIntExtra("BackgroundColor", Color.WHITE);
        boolean showCancel = getIntent().getBooleanExtra("ShowCancel", true);
        boolean scan = getIntent().getBooleanExtra("Scan", false);
        subject = getIntent().getIntExtra("Subject", -1);
        View sep0 = findViewById(R.id.viewSeparator);
        LinearLayout titleRow = findViewById(R.id.titleRow);
        LinearLayout txtRow = findViewById(R.id.textRow);
        LinearLayout btnRow = findViewById(R.id.btnRow);
        TextView titleView = findViewById(R.id.textPrompt);
        inputField = findViewById(R.id.editInput);
        Button okButton = findViewById(R.id.btnOK);
        Button cancelButton = findViewById(R.id.btnCancel);
        ImageView scanButton = findViewById(R.id.scanBtn);
        okButton.setOnClickListener(okClickListener);
        cancelButton.setOnClickListener(cancelClickListener);

        if (title == null) {
            titleRow.setVisibility(View.GONE);
            sep0.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }
        // PlaceHolder is set as real text, not as a hint, so the field holds it as its content
        // unless the user edits it.
        inputField.setText((placeHolder == null) ? "" : placeHolder);
        if (posText != null)
            okButton.setText(posText);
        if (negText != null)
            cancelButton.setText(negText);
        cancelButton.setVisibility(showCancel ? View.VISIBLE : View.GONE);
        if (!scan)
            scanButton.setVisibility(View.GONE);
        else {
            scanButton.setVisibility(View.VISIBLE);
            // AndroidX requires registerForActivityResult to be called before the activity is
            // started, which is why the launcher is created in onCreate and not when the button is
            // pressed.
            scanLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                // The scanner always answers RESULT_OK; Action tells a decoded text from back or error.
                Intent data = result.getData();
                // With Action false, as after a back press in the scanner, the text already in the
                // field is left untouched.
                if (result.getResultCode() == RESULT_OK && data != null && data.getBooleanExtra("Action", false))
                    inputField.setText(data.getStringExtra("Input"));
            });
            permissionRequester = new PermissionRequester(this, permissions,
                    () -> scanLauncher.launch(new Intent(this, BarcodeScanner.class)));
            scanButton.setOnClickListener(new PromptClickListener(this, 0));
        }
        titleView.setTextColor(messageColor);
        titleView.setBackgroundColor(backgroundColor);
        inputField.setTextColor(messageColor);
        inputField.setBackgroundColor(backgroundColor);
        titleRow.setBackgroundColor(backgroundColor);
        txtRow.setBackgroundColor(backgroundColor);
        btnRow.setBackgroundColor(backgroundColor);
    }
}
