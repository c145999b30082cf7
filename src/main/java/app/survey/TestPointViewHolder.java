/*
 * Holds the views of one site row and gives PointAdapter small helpers: switching between the
 * row's details and the blank-site text, colouring the status bar and recolouring the text. Most
 * views are looked up once in the constructor, but the status bar and the label views are found
 * again on each call.
 */
package app.survey;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.mcmiller.sitesurvey.R;

import app.device.ClickDispatcher;
import androidx.recyclerview.widget.RecyclerView;

public final class TestPointViewHolder extends RecyclerView.ViewHolder {
	public final PointAdapter adapter;

	public ConstraintLayout root;
	public ConstraintLayout testPointLayout;
	public TextView nameText;
	public TextView pipelineText;
	public TextView stationText;
	public TextView promptCountText;
	public TextView undoneCountText;
	public TextView ncCountText;
	public ImageView remedialIcon;
	public ImageView photoIcon;
	public ImageView skipIcon;
	public TextView blankSiteText;

	public TestPointViewHolder (PointAdapter adapter, View itemView) {
		super (itemView);

		this.adapter = adapter;
		root = (ConstraintLayout) itemView;
		testPointLayout = itemView.findViewById (R.id.testPointLayout);
		nameText = itemView.findViewById (R.id.txtName);
		pipelineText = itemView.findViewById (R.id.txtPipeline);
		stationText = itemView.findViewById (R.id.txtStation);
		promptCountText = itemView.findViewById (R.id.txtPropmtCount);
		undoneCountText = itemView.findViewById (R.id.txtUndoneCount);
		ncCountText = itemView.findViewById (R.id.txtNCCount);
		blankSiteText = itemView.findViewById (R.id.txtBlankSite);
		// The blank-site text gets its ClickDispatcher once per holder, with code 2, while the
		// adapter sets the detail layout's handlers on every bind.
		blankSiteText.setOnClickListener (new ClickDispatcher (this, 2));
		remedialIcon = itemView.findViewById (R.id.remedialIcon);
		photoIcon = itemView.findViewById (R.id.photoIcon);
		skipIcon = itemView.findViewById (R.id.skipIcon);
	}

	public void showDetails (boolean showBlankSiteText) {
		// INVISIBLE keeps the space of the details while the blank text shows; otherwise GONE
		// takes the blank text out of the layout.
		testPointLayout.setVisibility (showBlankSiteText ? View.INVISIBLE : View.VISIBLE);
		blankSiteText.setVisibility (showBlankSiteText ? View.VISIBLE : View.GONE);
	}

	public void setStatusColor (int color) {
		root.findViewById (R.id.statusBar).setBackgroundColor (color);
	}

	/**
	 * Covers both the count values and their labels, so a selected row turns them all one colour;
	 * the status bar is left alone.
	 */
	public void setTextColors (int color) {
		nameText.setTextColor (color);
		pipelineText.setTextColor (color);
		stationText.setTextColor (color);
		((TextView) testPointLayout.findViewById (R.id.txtPrompts)).setTextColor (color);
		promptCountText.setTextColor (color);
		((TextView) testPointLayout.findViewById (R.id.txtUndone)).setTextColor (color);
		undoneCountText.setTextColor (color);
		((TextView) testPointLayout.findViewById (R.id.txtNC)).setTextColor (color);
		ncCountText.setTextColor (color);
	}
}
