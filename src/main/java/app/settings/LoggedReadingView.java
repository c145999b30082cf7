/*
 * Builds one read-only row for a logged sensor reading. The constructor picks a type label from
 * reading.instance: 0 is a prior survey, 1 is as found, 2 is logged and 3 is skipped. It then
 * fills in the date, one or two value columns, the technician and the remark. Menu and atmospheric
 * sensors (source 1 or 3) show the nameMapping key that matches the stored value. Other sensors
 * show numbers formatted by the host fragment's view model. setDate, setRemark and setTech hide
 * their TextView when there is nothing to show, so empty fields take no space.
 */
package app.settings;

import android.content.Context;
import android.util.ArrayMap;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.data.Reading;
import app.data.SensorConfig;
import app.data.Survey;
import app.device.ClickDispatcher;

import com.mcmiller.sitesurvey.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Objects;

public final class LoggedReadingView extends ConstraintLayout {

    // App reference
    public final SiteFragment host;
    /**
     * Reading whose fields the constructor copies into the views; changing it later does not
     * redraw the row.
     */
    public Reading reading;

    public LoggedReadingView(SiteFragment siteFragmentForm, Context context, Reading r, SensorConfig sensor, ArrayMap<String, String> nameMapping) {
        super(context);
        host = siteFragmentForm;
        reading = r;
        // The layout must be inflated before any findViewById call below, or those lookups return
        // null.
        inflate(context, R.layout.logged_reading_view, this);
        findViewById(R.id.imgDelete).setOnClickListener(new ClickDispatcher(this, 3));

        int source = sensor.source;

        // Prior survey readings cannot be deleted
        if (reading.instance == 0) {
            findViewById(R.id.imgDelete).setVisibility(View.GONE);
        }

        String typeString = "Unknown";
        if(reading.instance == 0){
            typeString = "Prior Survey";
        }else if(reading.instance == 1){
            typeString = "As Found";
        }else if(reading.instance == 2){
            // The source picks the suffix: 1 gives "Logged Atmos", 3 gives "Logged Menu", and any
            // other source gives "Logged Read".
            typeString = "Logged" + (source == 1 ? " Atmos" : (source == 3 ? " Menu" : " Read"));
        }else if(reading.instance == 3){
            typeString = "Skipped";
        }
        ((TextView) findViewById(R.id.txtType)).setText(typeString);

        String reading_date = null;
        if (reading.readDate != null) {
            // The pattern gives month/day/year with a 24-hour time, using the device's default
            // locale and time zone.
            DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm");
            reading_date = df.format(reading.readDate);
        }
        setDate(reading_date);
        String value1;
        String value2;
        // Special case to calculate Menu Readings; a skip shows its remark below
        if ((source == 1 || source == 3) && reading.instance != 3) {
            value1 = null;
            value2 = null;
            // Reverse lookup: value1 becomes the first key whose mapped value equals onValue. With
            // no match, or no mapping, the first column is left blank. value2 stays null, so the
            // second column is hidden.
            if(nameMapping != null) {
                for (String k : nameMapping.keySet()) {
                    String v = nameMapping.get(k);
                    if (Objects.equals(reading.onValue, v)) {
                        value1 = k;
                        break;
                    }
                }
            }
        }else if(reading.instance != 3){
            // True only for instance 0, so As Found readings (instance 1) are formatted with
            // false.
            boolean priorOrAsFound = reading.instance == 0;

            String s1;
            try{
                // parseDouble throws on a null or non-numeric string; the catch then shows the raw
                // stored text instead of failing.
                double d1 = Double.parseDouble(reading.onValue);
                s1 = siteFragmentForm.viewModel.formatReading(d1, sensor, sensor.voltageRange, priorOrAsFound);
            }catch (Exception ignored){
                s1 = reading.onValue;
            }
            value1 = s1;

            String s2;
            try{
                double d2 = Double.parseDouble(reading.offValue);
                // host is the same fragment as siteFragmentForm, because it was assigned from it
                // in the constructor.
                s2 = host.viewModel.formatReading(d2, sensor, sensor.voltageRange, priorOrAsFound);
            }catch (Exception ignored){
                s2 = reading.offValue;
            }
            value2 = s2;
        }else{
            // A skipped reading shows its remark in the first value column, and the second column
            // is hidden.
            value1 = reading.remark;
            value2 = null;
        }
        TextView txtV1 = findViewById(R.id.txtV1);
        if (value1 != null) {
            txtV1.setText(value1);
        }else{
            txtV1.setText("");
        }
        TextView txtV2 = findViewById(R.id.txtV2);
        // The divider shares txtV2's visibility, so a single-value row shows no separator.
        int visV2 = View.GONE;
        if (value2 != null) {
            visV2 = View.VISIBLE;
            txtV2.setText(value2);
        }
        txtV2.setVisibility(visV2);
        findViewById(R.id.divider10).setVisibility(visV2);

        String tech_id = null;

        // Prior-survey rows never show a technician. Other rows show the current survey's
        // techName, or nothing if no survey is loaded.
        if (reading.instance != 0) {
            Survey survey = host.viewModel.survey;
            if(survey != null) {
                tech_id = survey.techName;
            }
        }
        setTech(tech_id);
        // Skipped readings already showed their remark in txtV1, so setRemark is not called for
        // them.
        if (reading.instance != 3) {
            setRemark(reading.remark);
        }
    }

    public void setDate(String text){
        TextView txtDate = findViewById(R.id.txtDate);
        if(text == null){
            txtDate.setVisibility(View.GONE);
        }else{
            txtDate.setVisibility(View.VISIBLE);
            txtDate.setText(text);
        }
    }

    public void setRemark(String remark){
        TextView txtRemark = findViewById(R.id.txtRemark);
        // A remark made only of whitespace counts as empty and hides the view.
        boolean hasRemark = remark != null && !remark.trim().isEmpty();

        txtRemark.setText(!hasRemark ? null : remark);
        txtRemark.setVisibility(!hasRemark ? View.GONE : View.VISIBLE);
    }

    public void setTech(String tech){
        TextView txtTech = findViewById(R.id.txtTech);
        boolean has_tech = tech != null && !tech.trim().isEmpty();
        // For example, the tech "Lee" is shown as "by: Lee".
        txtTech.setText(!has_tech ? null : "by: " + tech);
        txtTech.setVisibility(!has_tech ? View.GONE : View.VISIBLE);
    }

    /**
     * Replaces the type label that the constructor chose.
     */
    public void setType(String text){
        ((TextView) findViewById(R.id.txtType)).setText(text);
    }
}
