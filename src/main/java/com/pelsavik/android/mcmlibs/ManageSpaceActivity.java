/*
 * Sets up a screen with an info text, a Clear Data button and a Finish button, each handled by a
 * ManageSpaceClickListener built with this activity and a code from 0 to 2. onCreate takes the
 * title from the "AppName" extra, falling back to "Title", and starts with the completion text,
 * the reset info field and the Finish button hidden. The views, infoTapCount and self are public
 * fields on the activity that the listeners receive.
 */
package com.pelsavik.android.mcmlibs;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.device.ManageSpaceClickListener;

import com.mcmiller.sitesurvey.R;

import base.BaseActivity;

/**
 * A class that controls a button for managing space on the device.
 */
public class ManageSpaceActivity extends BaseActivity {
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity,
     * which is the main thread.
     */
    public final Handler handler = new Handler();
    public final ManageSpaceClickListener infoClickListener = new ManageSpaceClickListener(this, 0);
    public ManageSpaceActivity self = null;
    public final ManageSpaceClickListener clearDataClickListener = new ManageSpaceClickListener(this, 1);
    public EditText resetInfoField = null;
    public int infoTapCount = 0;
    public final ManageSpaceClickListener finishClickListener = new ManageSpaceClickListener(this, 2);
    public String appName = "";
    public Button clearDataButton = null;
    public Button finishButton = null;
    public TextView completeText = null;

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.managespace);
        self = this;
        // Either extra may be missing; when both are, appName stays null and the window keeps its
        // default title.
        this.appName = getIntent().getStringExtra("AppName");
        if (this.appName == null) {
            this.appName = getIntent().getStringExtra("Title");
        }
        ((TextView) findViewById(R.id.textInfo)).setOnClickListener(infoClickListener);
        completeText = findViewById(R.id.textComplete);
        completeText.setVisibility(View.INVISIBLE);
        resetInfoField = findViewById(R.id.editResetInfo);
        // The reset field starts empty and hidden, like the completion text and Finish button, so
        // at first only the info text and Clear Data button of these views are visible.
        resetInfoField.setText("");
        resetInfoField.setVisibility(View.INVISIBLE);
        clearDataButton = findViewById(R.id.btnClearData);
        finishButton = findViewById(R.id.btnFinish);
        clearDataButton.setOnClickListener(clearDataClickListener);
        finishButton.setOnClickListener(finishClickListener);
        finishButton.setVisibility(View.INVISIBLE);
        if (appName != null) {
            setTitle(appName);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
    }
}
