package com.pelsavik.android.mcmlibs;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mcmiller.sitesurvey.R;

import app.ui.DeviceClickListener;
import base.BaseActivity;

import app.math.AppInfo;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

/**
 * A class for showing the system information
 */
public class InformationActivity extends BaseActivity {
    public final DeviceClickListener okClickListener = new DeviceClickListener(this, 6);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.information);
        String product = getIntent().getStringExtra("Product");
        String activationKey = getIntent().getStringExtra("ActivationKey");
        String computerKey = getIntent().getStringExtra("ComputerKey");
        String version = getIntent().getStringExtra("Version");
        String expiryDate = getIntent().getStringExtra("ExpiryDate");
        String copyright = AppInfo.copyright;
        TextView productTextView = findViewById(R.id.textProduct);
        TextView versionTextView = findViewById(R.id.textVersion);
        TextView supportDateTextView = findViewById(R.id.textSupportDate);
        TextView daysRemainingTextView = findViewById(R.id.textDaysRemaining);
        TextView daysRemainingNoteTextView = findViewById(R.id.textDaysRemainingNote);
        TextView keyTextView = findViewById(R.id.textKey);
        TextView computerKeyTextView = findViewById(R.id.textComputerKey);
        TextView copyright1TextView = findViewById(R.id.textCopyright1);
        TextView copyright2TextView = findViewById(R.id.textCopyright2);
        Button okButton = findViewById(R.id.btnOK);
        okButton.setOnClickListener(okClickListener);
        productTextView.setText((product == null) ? "..." : product);
        versionTextView.setText((version == null) ? "..." : version);

        try {
            // A null expiryDate throws here and lands in the catch, so the missing-extra case
            // needs no separate test.
            int index = expiryDate.indexOf(' ');
            if (index != -1)
                expiryDate = expiryDate.substring(0, index);
            // LocalDate.parse expects ISO year-month-day text; only the part before the first
            // space reaches it, so a trailing time does not make parsing fail.
            LocalDate expiryDateTime = LocalDate.parse(expiryDate);
            // Whole days from today to the expiry date: 0 on the day itself and negative once it
            // has passed.
            int daysRemaining = (int) ChronoUnit.DAYS.between(LocalDate.now(), expiryDateTime);
            supportDateTextView.setText(expiryDate);
            daysRemainingTextView.setText(String.valueOf(daysRemaining));
        } catch (Exception e) {
            supportDateTextView.setText("...");
            daysRemainingTextView.setText("...");
        }

        keyTextView.setText((activationKey == null) ? "..." : activationKey);
        computerKeyTextView.setText((computerKey == null) ? "..." : computerKey);
        String[] copyrightLines;
        if (copyright != null)
            copyrightLines = copyright.split("\n");
        else
            copyrightLines = new String[] { (String) getResources().getText(R.string.copyright1), (String) getResources().getText(R.string.copyright2) };
        copyright1TextView.setText(copyrightLines[0]);
        // With a single line the second view is hidden; anything after a second line break is not
        // shown.
        if (copyrightLines.length > 1)
            copyright2TextView.setText(copyrightLines[1]);
        else
            copyright2TextView.setVisibility(View.INVISIBLE);
        // The note joins three string resources with single spaces between them.
        StringBuilder note = new StringBuilder();
        note.append((String) getResources().getText(R.string.days_remain_note1)).append(" ");
        note.append((String) getResources().getText(R.string.days_remain_note2)).append(" ");
        note.append((String) getResources().getText(R.string.days_remain_note3));
        daysRemainingNoteTextView.setText(note.toString());
    }

}
