/*
 * Builds a vertical menu from parallel intent arrays, with labels in "MenuText", enabled flags in
 * "MenuEna" and icon resource ids in "MenuRsc", one MenuEntry per label. The screen closes at once
 * when labels or icons are missing or empty. A "TitleText" extra shows the title text with the
 * title image hidden; without it, the title row and its separator are hidden. The "Vertical"
 * extra, 1 by default, places the menu block at the top, middle or bottom by editing its
 * ConstraintLayout params, and the view RelativeLayout03 gets the cancel listener.
 */
package com.pelsavik.android.mcmlibs;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.device.ItemAdapter;
import app.device.MenuItemClickListener;
import app.device.MenuEntry;

import com.mcmiller.sitesurvey.R;

import base.BaseActivity;

import java.util.ArrayList;

/**
 * A class that controls a button-menu system.
 */

public class MenuActivity extends BaseActivity
{
    public final ArrayList<MenuEntry> menuItems = new ArrayList<MenuEntry>();
    public ConstraintLayout rootLayout = null;
    public final MenuItemClickListener cancelClickListener = new MenuItemClickListener(this, 0);
    public final MenuItemClickListener menuClickListener = new MenuItemClickListener(this, 1);

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu);
        rootLayout = findViewById(R.id.RelativeLayout01);
        ((ConstraintLayout)findViewById(R.id.RelativeLayout03)).setOnClickListener(cancelClickListener);
        View sep0 = findViewById(R.id.titleSeparator);
        LinearLayout titleRow = findViewById(R.id.titleRow);
        TextView titleTextView = findViewById(R.id.textTitle);
        ImageView imageView = findViewById(R.id.imageTitle);
        String menuTitle = getIntent().getStringExtra("TitleText");
        String[] text = getIntent().getStringArrayExtra("MenuText");
        boolean[] enabled = getIntent().getBooleanArrayExtra("MenuEna");
        int[] icons = getIntent().getIntArrayExtra("MenuRsc");
        int menuStyle = getIntent().getIntExtra("Vertical", 1);
        // Empty arrays become null, so the single check below rejects both missing and empty
        // input.
        if (text != null && text.length == 0)
            text = null;
        if (icons != null && icons.length == 0)
            icons = null;
        if (text == null || icons == null) {
            finish();
            return;
        }
        // Labels set the count, and shorter flag or icon arrays are padded: a missing flag means
        // enabled and a missing icon gives id 0. For example, three labels with enabled {false}
        // and two icons give entries enabled false, true, true with icons first, second, 0.
        for (int k = 0; k < text.length; ++k) {
            MenuEntry item = new MenuEntry();
            item.label = text[k];
            item.enabled = enabled == null || enabled.length <= k || enabled[k];
            item.iconId = (icons.length > k) ? icons[k] : 0;
            menuItems.add(item);
        }
        if (menuItems.isEmpty()) {
            finish();
            return;
        }

        ItemAdapter adapter = new ItemAdapter(this, menuItems, 1);
        RecyclerView recyclerView = findViewById(R.id.rvMenu);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(false);
        recyclerView.setAdapter(adapter);
        // A title hides the image view, so the image is shown only when there is no title, and
        // then the title row holding it is hidden.
        if (menuTitle == null) {
            titleRow.setVisibility(View.GONE);
            sep0.setVisibility(View.GONE);
        }
        else {
            imageView.setVisibility(View.GONE);
            titleTextView.setText(menuTitle);
        }
        // Place the menu at the top, middle or bottom of the screen
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)rootLayout.getLayoutParams();
        // 0 pins the block's top to the parent with bias 0 and a 100 px top margin, bounded below
        // by guideline60; 1 centres it between guideline20 and guideline80; 2 pins its bottom to
        // the parent with bias 1 and a 100 px bottom margin. Any other value leaves the inflated
        // params unchanged.
        if (menuStyle == 0) {
            layoutParams.verticalBias = 0.0f;
            layoutParams.topMargin = 100;
            layoutParams.topToTop = ((View) rootLayout.getParent()).getId();
            layoutParams.bottomToBottom = R.id.guideline60;
        }
        else if (menuStyle == 1) {
            layoutParams.verticalBias = 0.5f;
            layoutParams.topToTop = R.id.guideline20;
            layoutParams.bottomToBottom = R.id.guideline80;
        }
        else if (menuStyle == 2) {
            layoutParams.verticalBias = 1.0f;
            layoutParams.bottomMargin = 100;
            layoutParams.topToTop = R.id.guideline40;
            layoutParams.bottomToBottom = ((View) rootLayout.getParent()).getId();
        }
        // Setting the params back applies the edits and requests a new layout.
        rootLayout.setLayoutParams(layoutParams);
    }
}
