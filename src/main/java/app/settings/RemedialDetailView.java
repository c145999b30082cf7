/*
 * A collapsible row built in one of two modes, recorded in kind. The constructors taking an
 * AttributeSet set up kind 0: the picture_view layout with a vertical RecyclerView bound to the
 * static SiteFragment.pictureAdapter, and the expand label wired to a ClickDispatcher. The
 * SiteNote constructor sets up kind 1: the remedial_view layout showing the note's remediation and
 * remarks. Its expand, edit and delete controls go to RemedialRowListener with codes 0, 1 and 2.
 * Both modes fill the inherited content and label fields, which setExpanded relies on.
 */
package app.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.SiteNote;
import app.device.ClickDispatcher;

import com.pelsavik.android.mcmlibs.controls.SelfHidingTextView;
import com.pelsavik.android.tss.TSSActivity;
import com.mcmiller.sitesurvey.R;

public final class RemedialDetailView extends CollapsibleRow {

    public static final int DEFAULT_STYLE_ATTR;

    static {
        DEFAULT_STYLE_ATTR = 0;
    }

    // 0: picture list, 1: remedial note
    public int kind;

    // App reference
    public final SiteFragment host;

    // The picture RecyclerView for kind 0, the SiteNote for kind 1
    public Object detail;

    public RemedialDetailView(SiteFragment siteFragmentForm, Context context) {
        // The two- and three-argument constructors both chain into the four-argument one, which
        // hands null and 0 to the superclass.
        this(siteFragmentForm, context, (AttributeSet) null);
    }

    public RemedialDetailView(SiteFragment siteFragmentForm, Context context, AttributeSet attrs) {
        this(siteFragmentForm, context, null, 0);
    }

    public RemedialDetailView(SiteFragment siteFragmentForm, Context context, AttributeSet attrs, int defStyle) {
        super(siteFragmentForm, context, null, 0);
        kind = 0;
        host = siteFragmentForm;
        inflate(context, R.layout.picture_view, this);

        // content and label come from CollapsibleRow and must be set here for expanding and
        // collapsing to find their views.
        content = findViewById(R.id.remedialDetailsContainer);

        label = findViewById(R.id.txtExpand);
        label.setOnClickListener(new ClickDispatcher(this, 4));

        detail = findViewById(R.id.rvPictures);
        // The layout manager is built on TSSActivity.current rather than the context argument, so
        // that activity must be set when the row is created.
        LinearLayoutManager manager = new LinearLayoutManager(TSSActivity.current, LinearLayoutManager.VERTICAL, false);
        ((RecyclerView) detail).setLayoutManager(manager);
        ((RecyclerView) detail).setHasFixedSize(false);
        ((RecyclerView) detail).setAdapter(SiteFragment.pictureAdapter);
    }

    public RemedialDetailView(SiteFragment siteFragmentForm, Context context, SiteNote note) {
        // This uses the two-argument superclass constructor, unlike the picture mode.
        super(siteFragmentForm, context);
        kind = 1;
        host = siteFragmentForm;
        inflate(context, R.layout.remedial_view, this);
        detail = note;
        // note must not be null, since its remediation and remarks are read below.
        SiteNote remedial = (SiteNote) detail;

        content = findViewById(R.id.remedialDetailsContainer);

        label = findViewById(R.id.txtExpand);
        label.setOnClickListener(new RemedialRowListener(this, 0));

        ((TextView)findViewById(R.id.txtRemediation)).setText(remedial.remediation);
        ((SelfHidingTextView)findViewById(R.id.txtRemedialRemark)).setText(remedial.remarks);
        findViewById(R.id.imgEdit).setOnClickListener(new RemedialRowListener(this, 1));

        findViewById(R.id.imgDelete).setOnClickListener(new RemedialRowListener(this, 2));
    }

    @Override
    public final void setExpanded(boolean expanded){
        super.setExpanded(expanded);
        if(expanded){
            // Expanding a row clears the fragment's selectedRow; collapsing leaves it unchanged.
            host.selectedRow = null;
        }
    }
}
