/*
 * Keeps an hour and minute, writes them into an EditText as zero-padded 24-hour "HH:MM" text, and
 * opens a 24-hour time picker when that field is clicked. The constructor seeds the values from
 * the current local time. The dialog reports back through onTimeSet, which stores the choice and
 * rewrites the field.
 */
package app.survey;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/*
	Shows a time picker when the hour/minute field is clicked.
*/

public final class TimeFieldPicker
		implements  View.OnClickListener, TimePickerDialog.OnTimeSetListener
{
	public final Context context;
	public int hour;
	public int minute;
	public final EditText timeField;

	@Override public void onTimeSet(TimePicker view, int hourOfDay, int minute)
	{
		hour = hourOfDay;
		this.minute = minute;

		showTime();
	}

	@SuppressWarnings("JavadocReference")
	public TimeFieldPicker(Context context, EditText timeField)
	{
		this.timeField = timeField;
		if (this.timeField != null)
		{
			this.timeField.setOnClickListener(this);
		}
		this.context = context;

		// start with the current time

		final Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		hour = cal.get(Calendar.HOUR_OF_DAY);
		minute = cal.get(Calendar.MINUTE);

		showTime();
	}

	public final void showTime()
	{
		// Locale.US keeps the digits ASCII, so hour 9 and minute 5 give "09:05".
		timeField.setText(String.format(Locale.US,"%02d:%02d", hour, minute));
	}

	@Override public void onClick(View view)
	{
		Calendar currentTime = Calendar.getInstance(TimeZone.getDefault());

		int hr = currentTime.get(Calendar.HOUR_OF_DAY);
		int min = currentTime.get(Calendar.MINUTE);

		try
		{
			final String timeStr = timeField.getText().toString();
			// "09:05" splits into "09" and "05", giving 9 and 5; without a minute part only the
			// hour is taken, and an unreadable hour keeps both current values.
			final String[] timeArr = timeStr.split(":");
			hr = Integer.parseInt(timeArr[0]);
			try
			{
				min = Integer.parseInt(timeArr[1]);
			}
			catch (Exception ignored)
			{
				//on error use current time
			}
		}
		catch (Exception ignored)
		{
			//on error use current time
		}

		// The final true selects 24-hour mode to match the field's format.
		TimePickerDialog dialog = new TimePickerDialog(context, AlertDialog.THEME_HOLO_DARK, this, hr, min, true);
		dialog.show();
	}
}
