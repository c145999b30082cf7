/*
 * Shows a list of string choices from the "Choices" extra, marks each entry equal to "Selected" as
 * checked and scrolls to the checked entry. Radio-button mode keeps multiple selection off
 * regardless of "AllowMultipleSelection". The adapter is built with the selection flags and given
 * this activity through its selection field; choices and checkedStates are public fields on the
 * activity. The Select and Cancel buttons get SelectionClickListener objects with codes 0 and 1,
 * and the title comes from "AppName" when it is given.
 */
package com.pelsavik.android.mcmlibs;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mcmiller.sitesurvey.R;

import app.device.SelectionAdapter;
import app.device.SelectionClickListener;

import base.BaseActivity;

/**
 * A class that controls a button-selection system.
 */

public class SelectionActivity extends BaseActivity {
    public ListView listView = null;
    public boolean allowMultiple = false;
    public String prompt = null;
    public String[] choices = null;
    public boolean[] checkedStates = null;
    public final static int unusedMode = 0;
    public final SelectionActivity self = this;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selection);
        String appName = getIntent().getStringExtra("AppName");
        String selected;
        boolean sort;
        boolean useRadioButtons = getIntent().getBooleanExtra("UseRadioButtons", false);
        // With radio buttons allowMultiple keeps its false default.
        if (!useRadioButtons)
            allowMultiple = getIntent().getBooleanExtra("AllowMultipleSelection", false);
        if (getIntent().hasExtra("Prompt"))
            prompt = getIntent().getStringExtra("Prompt");
        sort = getIntent().getBooleanExtra("Sort", false);
        choices = getIntent().getStringArrayExtra("Choices");
        selected = getIntent().getStringExtra("Selected");
        TextView promptLabel = findViewById(R.id.promptLbl);
        listView = findViewById(R.id.listFld);
        Button selectButton = findViewById(R.id.btnSelect);
        Button cancelButton = findViewById(R.id.btnCancel);

        if (prompt != null)
            promptLabel.setText(prompt);
        else
            promptLabel.setVisibility(View.GONE);
        if (appName != null)
            setTitle(appName);
        // Requires the Choices extra: without it choices is null and this line throws.
        checkedStates = new boolean[choices.length];
        int index = 0;
        // Every entry equal to Selected is checked, and index ends on the last match. For example,
        // choices {"A","B","A"} with Selected "A" check positions 0 and 2 and scroll to 2; with no
        // match or no Selected, all entries stay unchecked and the list scrolls to 0.
        for (int k = 0; k != checkedStates.length; ++k) {
            if (selected != null && selected.equals(choices[k])) {
                checkedStates[k] = true;
                index = k;
            }
            else
                checkedStates[k] = false;
        }
        SelectionAdapter selectionAdapter = new SelectionAdapter(this, allowMultiple, useRadioButtons);
        selectionAdapter.selection = self;
        listView.setAdapter(selectionAdapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.smoothScrollToPosition(index);
        if (sort) {
            int length = choices.length;
        }
        selectButton.setOnClickListener(new SelectionClickListener(this, 0));
        cancelButton.setOnClickListener(new SelectionClickListener(this, 1));
    }
}
