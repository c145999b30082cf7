/*
 * List adapter that shows SelectionActivity's choices as rows with a check box or radio button and
 * keeps its checkedStates array in step with clicks. getView inflates a row once, keeps its views
 * in a RowHolder tag and rebinds text and checked state on reuse. onClick is registered on the row
 * and both buttons and reads that tag to find the item's index. Without multiSelect, a click first
 * clears every checked entry and its visible row, so only the clicked entry can stay checked.
 */
package app.device;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelsavik.android.mcmlibs.SelectionActivity;
import com.mcmiller.sitesurvey.R;

public final class SelectionAdapter
extends BaseAdapter
implements View.OnClickListener
{
	public final LayoutInflater inflater;
	/**
	 * With clickable false, onClick ignores every click. showLeadingImage is read only when a row
	 * is first inflated.
	 */
	public boolean multiSelect=false, clickable=true, showLeadingImage=false, useRadioButtons=false;

	public SelectionActivity selection = null;

	//********************* Constructor
	public SelectionAdapter(Context activity, boolean multiSelect, boolean useRadioButtons) {
		inflater = LayoutInflater.from(activity);
		this.multiSelect=multiSelect;
		showLeadingImage=false;
		this.useRadioButtons=useRadioButtons;
	}
	
	//********************************************************
	//**  O V E R R I D E S
	//********************************************************

	public int getCount() { return selection!=null?selection.choices.length:0; }
	/**
	 * With selection unset, getCount is 0 and every item is null.
	 */
	public Object getItem(int i) { return selection!=null?selection.choices[i]:null; } //gets displayed strings
	
	public long getItemId(int i) { return i; }
	
	public View getView(int position, View convertView, ViewGroup parent) {
		RowHolder holder;
		if(convertView==null) {
			convertView = inflater.inflate(R.layout.selectionrow, null);
			holder=new RowHolder();
			holder.icon=(ImageView)convertView.findViewById(R.id.leadingImg);
			holder.title = (TextView)convertView.findViewById(R.id.string);
			holder.checkBox = (CheckBox)convertView.findViewById(R.id.itemSelectedCheckMark);
			holder.radioButton = (RadioButton)convertView.findViewById(R.id.itemSelectedRadioButton);
			// Each row shows only one of the two buttons, chosen by useRadioButtons when the row
			// is inflated.
			if(useRadioButtons)
				holder.checkBox.setVisibility(View.GONE);
			else
				holder.radioButton.setVisibility(View.GONE);
			
			convertView.setTag(holder);

			if(!showLeadingImage) //if NOT defined here, icons are blank
				holder.icon.setVisibility(View.GONE);
			
			// The row and both buttons share this listener, and onClick tells them apart by view
			// class.
			convertView.setOnClickListener(this);
			holder.checkBox.setOnClickListener(this);
			holder.radioButton.setOnClickListener(this);
		} else  {
			holder=(RowHolder)convertView.getTag();
		}
		
		// index is rewritten on every bind because recycled rows move to other positions, and
		// onClick relies on it.
		holder.subtitle=(String)getItem(position);
		holder.index = position;
		
		if(selection!=null){
			String s = selection.choices[position];
			if(s!=null)
				holder.title.setText(s);
			
			boolean b=selection.checkedStates[holder.index];
			if(useRadioButtons)
				holder.radioButton.setChecked(b);
			else
				holder.checkBox.setChecked(b);
		}
			
		return convertView;
	}

	public void onClick(View v) {
		if(! clickable) {
			return;
		}
		
		boolean boolValue = false;
		RowHolder holder=null;
		
		// A row click flips the shown state, while a button click reads the state the button has
		// already toggled to. The RowHolder tag sits on the row, so button clicks look it up on
		// the parent.
		if(v instanceof LinearLayout) {
			holder = (RowHolder)((LinearLayout)v).getTag();
			boolValue = ! (useRadioButtons?holder.radioButton:holder.checkBox).isChecked();
		} else if(v instanceof CheckBox) {
			boolValue = !useRadioButtons && ((CheckBox)v).isChecked();
			holder = (RowHolder)((View)v.getParent()).getTag();
		} else if(v instanceof RadioButton) {
			boolValue = useRadioButtons && ((RadioButton)v).isChecked();
			holder = (RowHolder)((View)v.getParent()).getTag();
		} else
			return;
		
		if(! multiSelect && selection != null) {
			// Clearing the checked state of all items...
			int len = selection.checkedStates.length;
			for(int i=0; i!=len; i++) {
				SelectionActivity activity = selection;
				boolean isSet = activity.checkedStates[i];
				if(isSet) {
					activity.checkedStates[i] = false;
				}
				
				if(isSet) {
					ListView lv = activity.listView;
					// Only on-screen rows have a child view. For example, with first visible
					// position 5, item 7 is child 2. Off-screen rows pick up the cleared state
					// from checkedStates when they are next bound.
					if(lv != null && lv.getFirstVisiblePosition()<=i&&lv.getLastVisiblePosition()>=i) {
						View row = lv.getChildAt(i - lv.getFirstVisiblePosition());
						RowHolder rowHolder = (RowHolder)row.getTag();
						if(useRadioButtons)
							rowHolder.radioButton.setChecked(false);
						else
							rowHolder.checkBox.setChecked(false);
					}
				}
			}
		}
		
		// A click never unchecks a radio button: the clicked one always ends checked.
		if(useRadioButtons) {
			holder.radioButton.setChecked(true);
			boolValue = true;
		} else {
			holder.checkBox.setChecked(boolValue);
		}

		if(selection!=null){
			selection.checkedStates[holder.index] = boolValue;
		}
	}
}
