/*
 * Shows a message dialog built entirely from intent extras: an optional title row with a pass or
 * fail image, the message text, OK and optional Cancel buttons with custom labels, and an optional
 * checkbox option. Message color is applied to the title and message text, and background color to
 * those views and to the title, text and button rows. The OK and Cancel listeners are
 * MessageClickListener objects built with this activity and codes 0 and 1, and the checkbox
 * listener is built with code 1. The request state they can reach on the activity is kept in
 * showOption, optionChecked and subject.
 */
package com.pelsavik.android.mcmlibs;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mcmiller.sitesurvey.R;

import app.device.MessageClickListener;

import base.BaseActivity;

import listeners.OptionCheckedListener;

import androidx.core.content.ContextCompat;

/**
 * A class that controls a button-prompt system.
 */
public class MessageActivity extends BaseActivity {
    public boolean showOption = false;
    public boolean optionChecked = false;
    /**
     * Stays -1 when the caller passes no "Subject" extra.
     */
    public int subject = -1;
    public final MessageClickListener okClickListener = new MessageClickListener(this, 0);
    public final MessageClickListener cancelClickListener = new MessageClickListener(this, 1);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message);
        String posText = getIntent().getStringExtra("PosText");
        String negText = getIntent().getStringExtra("NegText");
        String title = getIntent().getStringExtra("Title");
        String message = getIntent().getStringExtra("Message");
        int image = getIntent().getIntExtra("Image", 0);
        int messageColor = getIntent().getIntExtra("MessageColor", Color.BLACK);
        int backgroundColor = getIntent().getIntExtra("BackgroundColor", Color.WHITE);
        boolean showCancel = getIntent().getBooleanExtra("ShowCancel", true);
        showOption = getIntent().getBooleanExtra("ShowOption", false);
        optionChecked = getIntent().getBooleanExtra("OptionChecked", false);
        String option = getIntent().getStringExtra("Option");
        // The option row appears only when it is asked for and a label is supplied; ShowOption
        // true without Option text shows nothing.
        showOption = showOption && option != null;
        subject = getIntent().getIntExtra("Subject", -1);
        View separator = findViewById(R.id.viewSeparator);
        LinearLayout titleRow = findViewById(R.id.titleRow);
        LinearLayout msgRow = findViewById(R.id.textRow);
        LinearLayout btnRow = findViewById(R.id.btnRow);
        ImageView imageView = findViewById(R.id.imageTitle);
        TextView titleView = findViewById(R.id.textTitle);
        TextView messageView = findViewById(R.id.textMessage);
        Button okButton = findViewById(R.id.btnOK);
        Button cancelButton = findViewById(R.id.btnCancel);
        okButton.setOnClickListener(okClickListener);
        cancelButton.setOnClickListener(cancelClickListener);

        if (title == null) {
            titleRow.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
            // The Image extra is read only when there is a title: 0 hides the image, 1 shows the
            // pass drawable, and any other value, such as 2 or -1, shows the fail drawable.
            if (image == 0) {
                imageView.setVisibility(View.GONE);
            } else {
                int imgId = (image == 1) ? R.drawable.pass : R.drawable.fail;
                Drawable drawable = ContextCompat.getDrawable(this, imgId);
                imageView.setImageDrawable(drawable);
            }
        }
        // A missing message still shows "..." rather than an empty text view.
        messageView.setText((message == null) ? "..." : message);
        if (posText != null)
            okButton.setText(posText);
        if (negText != null)
            cancelButton.setText(negText);
        // GONE takes the cancel button out of the layout, not only out of sight; without the
        // ShowCancel extra it is visible.
        cancelButton.setVisibility(showCancel ? View.VISIBLE : View.GONE);
        if (showOption) {
            View separator1 = findViewById(R.id.viewSeparator1);
            LinearLayout layout = findViewById(R.id.optionLayout);
            CheckBox checkBox = findViewById(R.id.checkOption);
            TextView textView = findViewById(R.id.txtOption);
            separator1.setVisibility(View.VISIBLE);
            layout.setVisibility(View.VISIBLE);
            textView.setText(option);
            // The checkbox starts from the OptionChecked extra, false by default.
            checkBox.setChecked(optionChecked);
            checkBox.setOnCheckedChangeListener(new OptionCheckedListener(this, 1));
        }
        titleView.setTextColor(messageColor);
        titleView.setBackgroundColor(backgroundColor);
        messageView.setTextColor(messageColor);
        messageView.setBackgroundColor(backgroundColor);
        titleRow.setBackgroundColor(backgroundColor);
        msgRow.setBackgroundColor(backgroundColor);
        btnRow.setBackgroundColor(backgroundColor);
    }
}
