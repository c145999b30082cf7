/*
 * Shows one survey prompt as a collapsible row and drives the logging of a reading for it.
 * Expanding the row makes its prompt current in the host's view model. It then builds the input
 * area that the config's source calls for: a live capture display, manual number fields, or a
 * list-selection spinner built from the config's help text. logReading runs staged checks:
 * capture, a warning about an existing reading, proximity, criteria, then save. Each stage falls
 * through to the next and returns whenever a dialog is launched, so a later call can start at a
 * later step. The reading in progress lives in host.pendingReading between calls, criteriaErrors
 * collects limit failures, and finishReading writes through SurveyDatabase to vm.currentPrompt,
 * which setExpanded must have pointed at this row's prompt.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.util.ArrayMap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.textfield.TextInputLayout;
import com.pelsavik.android.mcmlibs.controls.CustomEditText;
import com.pelsavik.android.mcmlibs.controls.RoundedOutlinedSpinner;
import com.pelsavik.android.tss.TSSActivity;
import com.mcmiller.sitesurvey.R;

import app.ui.AlertHelper;
import app.data.GpsFix;
import app.data.Prompt;
import app.data.Reading;
import app.data.SensorConfig;
import app.data.SurveySite;
import app.database.SurveyDatabase;
import app.math.MeasurementResult;
import app.math.MeterSettings;
import app.survey.Constants;
import app.survey.SurveyViewModel;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

// Collapsible row that represents one prompt
public final class PromptView extends CollapsibleRow
{
    public Prompt prompt; //The prompt we are capturing data for

    public ImageView settingsIcon;
    public CustomEditText remarksInput;
    public RoundedOutlinedSpinner menuSpinner;
    /**
     * The owning SiteFragment; this row reads and writes its selectedRow, pendingReading,
     * viewModel, site, ignoreProximity and dialogLauncher.
     */
    public final SiteFragment host;
    /**
     * Maps each spinner label to the value stored in a reading. It is built in setExpanded for
     * atmospheric and list prompts, passed to each logged reading view, and used by logReading to
     * turn selectedOption into onValue.
     */
    public ArrayMap<String, String> optionValues = null;
    /**
     * Spinner label, a key of optionValues, that logReading will record; set by the spinner
     * listener or by the preselection in setExpanded.
     */
    public String selectedOption = null;
    /**
     * Set by the capture and selection paths of logReading and by readManualEntry, and shown when
     * step 0 fails; nothing here clears it between attempts.
     */
    public String errorMessage = null; //If for some reason what is returned from a reading is not valid
    /**
     * Holds newline-prefixed failure lines from checkValue, checkLimit and checkPercentDifference.
     * Step 3 of logReading empties it before checking and after reporting, so messages never pile
     * up across attempts.
     */
    public StringBuilder criteriaErrors = new StringBuilder();

    /**
     * Manual entry fields; the second stays null until a style one or two prompt has been
     * expanded.
     */
    public CustomEditText manualReadingInput;
    public CustomEditText manualReadingInput2;

    // isExpanded follows expanded; isOpen is true for an expanded or unanswered prompt
    public boolean isExpanded = false;
    public boolean isOpen;

    public static final int INDEX_ZERO = 0;

    public PromptView(SiteFragment activity, Context context, Prompt prompt)
    {
        super(activity, context);
        host = activity;
        // Inflating with this row as root puts the prompt_view children inside it, so the
        // findViewById calls below search this row's own views.
        inflate(context, R.layout.prompt_view, this);
        this.prompt = prompt;

        //Assign Views
        content = findViewById(R.id.promptDetailsContainer);
        label = findViewById(R.id.txtExpand);
        label.setOnClickListener(new PromptRowListener(this, 0));
        remarksInput = findViewById(R.id.editRemarks);
        settingsIcon = findViewById(R.id.imgSettings);
        settingsIcon.setOnClickListener(new PromptRowListener(this, 1));

        View button = findViewById(R.id.btnLogReading);
        button.setOnClickListener(new PromptRowListener(this, 2));
        button = findViewById(R.id.btnSkip);
        button.setOnClickListener(new PromptRowListener(this, 3));

        setName(prompt.name);
        // A prompt starts open when it has no later reading; setExpanded recomputes this on every
        // expand or collapse.
        isOpen = !prompt.hasLaterReading();

        //Capture if this prompt was skipped in a previous interaction
        try
        {
            // If laterReading is null, the instance lookup throws and the empty catch leaves the
            // icon as the layout set it. A later reading with instance 3, a skip, shows the icon,
            // and any other later reading hides it.
            View skipIcon = findViewById(R.id.skipIcon);
            skipIcon.setVisibility(prompt.laterReading.instance == 3 ? VISIBLE : INVISIBLE);
        } catch (Exception ignored)
        {
        }
    }

    /**
     * Wires the manual fields for handwritten readings; it is called from setExpanded when the row
     * shows the manual layout. The first field is always used, while the second field and its
     * label appear only for styles one and two, where a pair of values is entered.
     */
    private void setUpManualReadingsLayout(SensorConfig config)
    {
        manualReadingInput = findViewById(R.id.editManualReading);
        // Normally negative sensors get a NegativeNumberWatcher on each manual field.
        if (config.normallyNeg)
            manualReadingInput.addTextChangedListener(new NegativeNumberWatcher());

        TextView lbl = findViewById(R.id.lblManualReading1);
        lbl.setText(getReadingLabel(true, config));
        lbl = findViewById(R.id.lblManualReading2);
        if (config.isStyleOneOrTwo())
        {
            manualReadingInput2 = findViewById(R.id.editManualReading2);
            if (config.normallyNeg)
                manualReadingInput2.addTextChangedListener(new NegativeNumberWatcher());

            lbl.setText(getReadingLabel(false, config));
            findViewById(R.id.editManualReadingLayout2).setVisibility(VISIBLE);
            lbl.setVisibility(VISIBLE);
        } else
        {
            findViewById(R.id.editManualReadingLayout2).setVisibility(GONE);
            lbl.setVisibility(GONE);
        }

        // Capture-source prompts that land here because the view model is busy get one input type,
        // and every other source gets type 1. The type is applied to whichever fields were found.
        int inputType = config.source == 0 ? 12290 : 1;
        TextView check = manualReadingInput;
        // manualReadingInput2 may still be null here when no paired-style prompt has been set up,
        // hence the null checks below.
        TextView check2 = manualReadingInput2;

        if (check != null)
            check.setInputType(inputType);
        if (check2 != null)
            check2.setInputType(inputType);
    }

    @Override
    public final void setExpanded(boolean expand)
    {
        super.setExpanded(expand);
        isExpanded = expand;
        // Keeping isOpen true while expanded means an answered prompt counts as open only while it
        // is the expanded row.
        isOpen = expand || !prompt.hasLaterReading();

        // On expand, the row becomes host.selectedRow and its prompt becomes the view model's
        // currentPrompt. The saving flag is cleared only when the current prompt actually changes.
        // On collapse, the host forgets the row only if it is still the selected one.
        if (expand)
        {
            //Tell host that this is our selected/expanded prompt
            host.selectedRow = this;

            //Tell View Model about the new prompt and its config
            if(host.viewModel.currentPrompt != prompt)
                host.viewModel.saving = false;
            host.viewModel.currentPrompt = prompt;
            // The point's current prompt id is updated only when the current point is the site
            // this prompt belongs to.
            if (host.viewModel.currentPoint.rowId == prompt.siteRowId)
                host.viewModel.currentPoint.currentPromptId = prompt.promptId;
            host.viewModel.selectUnit(prompt.config);

            SensorConfig config = prompt.config;

            //Get Relevant Views
            ConstraintLayout readingsContainer = findViewById(R.id.vmReadingsLayout);
            ConstraintLayout manualReadingsLayout = findViewById(R.id.manualReadingsLayout);
            ConstraintLayout menuEntry = findViewById(R.id.menuEntryLayout);
            TextInputLayout remarksInputLayout = findViewById(R.id.editRemarksLayout);
            TextView txtRange = findViewById(R.id.txtRange);
            TextView lblMenuEntry = findViewById(R.id.lblMenuEntry);

            //Default states
            readingsContainer.setVisibility(View.GONE);
            manualReadingsLayout.setVisibility(View.GONE);
            menuEntry.setVisibility(View.GONE);

            //Determine Prompt type
            StringBuilder sb = new StringBuilder();
            // Sources 0 and 2 are readings taken by meter or by hand and show range, mode and
            // attributes. Source 1 is atmospheric and any other source is a list selection; both
            // of those use the spinner and hide the settings icon.
            if (config.source != 0 && config.source != 2)
            {
                if (config.source == 1) //Atmospheric Reading
                {
                    // Atmospheric prompts hide the remarks field unless the prompt name contains
                    // Condition.
                    sb.append("Atmospheric");

                    //Use the remarks field as input if the name includes condition
                    if (!prompt.name.contains("Condition"))
                        remarksInputLayout.setVisibility(View.GONE);
                }
                else //Menu entry
                {
                    sb.append("List Selection");

                    lblMenuEntry.setText("select:");
                }

                menuEntry.setVisibility(View.VISIBLE);
                menuSpinner = findViewById(R.id.spinnerMenu);

                //Need to parse the help text for number:string pairs to build into user friendly
                //menu, but the help text could also be simple single strings
                ArrayMap<String, String> options = new ArrayMap<>();
                String menuString = config.helpText;

                if (menuString != null && !menuString.trim().isEmpty())
                {
                    // The first character is dropped before splitting, whatever it is, so the help
                    // text must carry one leading character ahead of the first '|'-separated item.
                    menuString = menuString.substring(1); //Skip the leading character
                    String[] sets = menuString.split("\\|");
                    int lastDigit;
                    options = new ArrayMap<>();

                    try
                    {
                        for (String item : sets)
                        {
                            // Starting one past the end, lastDigit steps back over trailing digits
                            // and stops on the separator before them. For "Good:1" it stops at
                            // index 4, giving label "Good" and value "1".
                            lastDigit = item.length();
                            do
                                --lastDigit;
                            while (Character.isDigit(item.charAt(lastDigit)));
                            //The character in front of the number separates it from the label
                            Integer.parseInt(item.substring(lastDigit + 1));
                            // The parse just above only validates. An item with no trailing digits
                            // parses an empty string and throws, and an empty or all-digit item
                            // reaches charAt(-1) and throws. Either way every item goes to the
                            // fallback.
                            options.put(item.substring(0, lastDigit), item.substring(lastDigit + 1));
                        }
                    } catch (Exception e)
                    {
                        System.out.println("Exception: " + e.getMessage());
                        // One bad item discards the whole partial map, so the menu is either fully
                        // paired or fully plain.
                        options = null; //Failed for whatever reason, just revert to single strings
                    }

                    if (options == null)
                    {
                        // In the fallback each item is both label and stored value; a repeated
                        // label keeps only the last value put, as in the paired path.
                        options = new ArrayMap<>();
                        for (String item : sets)
                            options.put(item, item);
                    }
                }
                // With blank or null help text the map stays empty, so the spinner gets no options
                // and no option is preselected.
                optionValues = options;
                String[] menuOptions = options.keySet().toArray(new String[0]);
                menuSpinner.setOptions(menuOptions);

                menuSpinner.setOnItemSelectedListener((index, item) ->
                {
                    selectedOption = menuOptions[index];
                });

                //Select the spinner option that matches the previous reading
                boolean found = false;
                // Preselection prefers the later reading over the first and matches its onValue
                // against option values, not labels. When nothing matches, or there is no reading,
                // the first option is selected.
                Reading readingObj = prompt.laterReading;
                if (readingObj == null)
                    readingObj = prompt.firstReading;
                if (menuOptions != null && menuOptions.length != 0 && readingObj != null)
                {
                    for (int i = 0; i < menuOptions.length; ++i)
                        if (Objects.equals(readingObj.onValue, options.get(menuOptions[i])))
                        {
                            selectedOption = menuOptions[i];
                            menuSpinner.setSelection(i);
                            found = true;
                            break;
                        }
                }
                if (!found && menuOptions != null && menuOptions.length != 0)
                {
                    selectedOption = menuOptions[INDEX_ZERO];
                    menuSpinner.setSelection(INDEX_ZERO);
                }

                settingsIcon.setVisibility(View.INVISIBLE);
            }
            else //Capture Reading or Manual Reading
            {
                // rangeNames and modeNames are indexed directly by voltageRange and style, so both
                // must be valid indexes into those arrays.
                sb.append("Range: ").append(MeterSettings.rangeNames[config.voltageRange]).append("\n");
                sb.append("Mode: ").append(Constants.modeNames[config.style]);

                //Make a list of the relevant flags and attributes
                ArrayList<String> attributes = new ArrayList<>();
                StringBuilder attributeText = new StringBuilder();

                //If there is a shunt multiplier, convert it to shunt string
                if (config.calculated)
                {
                    // The multiplier divided by 1000 is amps per millivolt, so 50000 prints 50A/mV
                    // Shunt; other values are reduced to whole amps over whole millivolts.
                    double shunt = config.shuntMultiplier;
                    String shuntStr;

                    if (shunt % 1000 == 0) //amps are a whole number
                        shuntStr = String.format("%dA/mV Shunt", (int) (shunt / 1000));
                    else
                    {
                        // count is the millivolt count to scale by: 1000 for a whole multiplier,
                        // and 10 or 100 for multiples of 100 or 10. A fractional multiplier takes
                        // the smallest count from 1 to 1000 whose product with it is a multiple of
                        // 1000.
                        int count = 1000;
                        boolean found = true;

                        if (shunt % 100 == 0) //1 decimal place
                            count = 10;
                        else if (shunt % 10 == 0)  //2 decimal places
                            count = 100;
                        else if (shunt % 1 != 0)  //Incredibly weird shunt, just go with whatever format fits
                        {
                            found = false;
                            for (count = 1; count <= 1000; ++count)
                                if ((count * shunt) % 1000 == 0)
                                {
                                    found = true;
                                    break;
                                }
                        }

                        if (found)
                        {
                            // For shunt 500, count 10 gives 5 amps over 10 mV, and a factor of 5
                            // from SurveyViewModel.gcd prints 1A/2mV Shunt. For 125, count 1000
                            // gives 125 amps, and a factor of 125 prints 1A/8mV. The %s drops the
                            // millivolt number when it reduces to 1.
                            int amps = (int) (count * shunt / 1000);
                            int commFactor = SurveyViewModel.gcd(count, amps);
                            int milliVolts = count / commFactor;
                            shuntStr = String.format("%dA/%smV Shunt",
                                    amps / commFactor, milliVolts == 1 ? "" : milliVolts);
                        }
                        else if (shunt == 1000)
                            shuntStr = "1A/mV Shunt";
                        else
                        {
                            // When no count up to 1000 fits, w from 1 to 100 and m from 1 to 1000
                            // are searched for the ratio nearest the multiplier, and the result is
                            // marked with a leading ~. The exact-match break ends only the inner
                            // loop, and a later pair replaces the best only when strictly closer.
                            int wholeAmps = 1; //Start with x/0.001 = 1/1
                            int milliVolts = 1;
                            double diff = 1000000, tempDiff;
                            //Brute force check for good combination (keep best)
                            for (double w = 1; w <= 100; ++w)
                                for (double m = 1; m <= 1000; ++m)
                                {
                                    tempDiff = Math.abs(shunt - (w / m) * 1000);
                                    if (diff == 1000000 || tempDiff < diff)
                                    {
                                        wholeAmps = (int) w;
                                        milliVolts = (int) m;
                                        diff = tempDiff;
                                        if (diff == 0)  //nicely matched
                                            break;
                                    }
                                }
                            shuntStr = String.format("~%dA/%dmV Shunt", wholeAmps, milliVolts);
                        }
                    }
                    attributes.add(shuntStr);
                }

                //Normally Negative attribute
                if (config.normallyNeg)
                    attributes.add("Normally Negative");

                //Dot Mandated attribute
                if (config.dotMandated)
                    attributes.add("Required");

                //Build string of attributes if any are found
                if (attributes.size() > 0)
                {
                    // Attributes are joined as "(first, second, ...)", for example "(Normally
                    // Negative, Required)"; with none, no attribute line is added.
                    attributeText.append("(").append(attributes.get(0));
                    for (int i = 1; i < attributes.size(); ++i)
                        attributeText.append(", ").append(attributes.get(i));
                    attributeText.append(")");
                }

                //Append the attributes to the info text
                String info = attributeText.toString();
                if (info != null && !info.trim().isEmpty())
                    sb.append("\n").append(info);

                // Capture prompts show the live readings area only while the view model is idle.
                // When it is busy, or for source 2, the manual fields are set up instead, and step
                // 0 of logReading makes the same busy check to read them as manual entries.
                if (config.source == 0 && !host.viewModel.isBusy())
                    readingsContainer.setVisibility(VISIBLE);
                else
                {
                    manualReadingsLayout.setVisibility(VISIBLE);
                    setUpManualReadingsLayout(config);
                }
                settingsIcon.setVisibility(View.VISIBLE);
            }

            //apply values!
            txtRange.setText(sb.toString());

            //Populate reading container
            TSSActivity activity = TSSActivity.current;
            // Points the current TSSActivity's primary and secondary reading text at this row's
            // views, so the most recently expanded row receives them.
            activity.readingText = findViewById(R.id.txtV1);
            activity.secondaryReadingText = findViewById(R.id.txtV2);
            LinearLayout readingList = findViewById(R.id.readingContainer);
            // Clearing first keeps a re-expand from adding the logged readings twice; each reading
            // view gets the config and optionValues.
            readingList.removeAllViews();
            ArrayList<Reading> promptReadings = prompt.getReadings();
            for (Reading item : promptReadings)
            {
                LoggedReadingView loggedReading = new LoggedReadingView(host, getContext(), item, prompt.config, optionValues);
                readingList = findViewById(R.id.readingContainer);
                readingList.addView(loggedReading);
            }
        } else if (host.selectedRow == this)
            host.selectedRow = null;
    }

    /**
     * Runs the reading logging sequence starting at the given step:
     * 0 capture, 1 existing data check, 2 proximity check, 3 criteria check, 4 save
     */
    public final void logReading(int step)
    {
        // Cases fall through, so a call at step 0 runs every stage until one fails or launches a
        // dialog and returns. A call with a later step skips the earlier stages and reuses the
        // host.pendingReading built by an earlier call.
        switch (step)
        {
            case 0: //Capture the reading
            {
                // A fresh pendingReading replaces any left from an abandoned attempt.
                host.pendingReading = new Reading();

                int type;
                // While the view model is busy, a capture prompt's row shows the manual layout (see
                // setExpanded), so its reading is taken from the manual fields.
                if (prompt.config.source == 0 && host.viewModel.isBusy())   //Still logging previous reading
                    type = 2;
                else
                    type = prompt.config.source;

                Reading reading = host.pendingReading;
                boolean readingSuccess = true;
                switch (type)
                {
                    case 0: //capture
                        //Get measured data
                        MeasurementResult snapshot = host.viewModel.lastSnapshot;
                        if (snapshot == null)
                        {
                            errorMessage = "No Reading Data";
                            readingSuccess = false;
                        }
                        else
                        {
                            try
                            {
                                // A break inside this try leaves the whole switch, so an
                                // over-range on or off value stops the capture with readingSuccess
                                // false.
                                double primaryValue = snapshot.measuredValue;
                                if (MeterSettings.isOverRange(primaryValue))
                                {
                                    errorMessage = "Invalid On Value";
                                    readingSuccess = false;
                                    break;
                                }
                                // The on value is the snapshot's measured value with its start
                                // time. Styles one and two also need a finished snapshot, whose
                                // secondary value and end time become the off reading.
                                reading.onValue = String.valueOf(primaryValue);
                                reading.readDate = new Date(snapshot.startTime);

                                //Determine if we need off reading
                                if (prompt.config.isStyleOneOrTwo())
                                {
                                    //Make sure second reading is made
                                    if (!snapshot.done)
                                    {
                                        errorMessage = "No Off Value";
                                        readingSuccess = false;
                                        break;
                                    }
                                    primaryValue = snapshot.secondaryValue;
                                    if (MeterSettings.isOverRange(primaryValue))
                                    {
                                        errorMessage = "Invalid Off Value";
                                        readingSuccess = false;
                                        break;
                                    }
                                    reading.offValue = String.valueOf(primaryValue);
                                    reading.offTime = new Date(snapshot.endTime);
                                }
                            } catch (Exception ignored)
                            {
                                errorMessage = "Unknown error occurred";
                                readingSuccess = false;
                            }
                        }
                        break;

                    case 1: //Atmospheric
                    case 3: //Menu entry
                        // Atmospheric and list prompts store the option's mapped value, not its
                        // label, dated now; a label missing from optionValues is reported rather
                        // than stored.
                        if (selectedOption == null)
                        {
                            errorMessage = "No Selection Made";
                            readingSuccess = false;
                            break;
                        }
                        String value = optionValues.get(selectedOption);
                        if (value != null)
                        {
                            reading.onValue = value;
                            reading.readDate = new Date(); //Now
                        }
                        else
                        {
                            errorMessage = "Error Determining Selection Value";
                            readingSuccess = false;
                        }
                        break;

                    case 2: //Handwritten
                        String temp;
                        Double check;

                        //Get Main Reading Value
                        temp = readManualEntry(true);
                        // readManualEntry returns null only when the field lookup fails. An empty
                        // field yields "", which parseReading rejects, so "" becomes onValue and
                        // the criteria step flags it as not numeric if a limit is set.
                        if (temp == null)
                        {
                            readingSuccess = false;
                            break;
                        }
                        check = parseReading(temp);
                        // Text that parses is stored after milli and shunt scaling, while text
                        // that does not parse is stored exactly as typed.
                        reading.onValue = check == null ? temp : String.valueOf(check);
                        reading.readDate = new Date();

                        //Get Second Reading value
                        if (prompt.config.isStyleOneOrTwo())
                        {
                            temp = readManualEntry(false);
                            if (temp == null)
                            {
                                readingSuccess = false;
                                break;
                            }
                            check = parseReading(temp);
                            reading.offValue = check == null ? temp : String.valueOf(check);
                            reading.offTime = new Date();
                        }
                        break;

                    default: //Shouldn't get here
                        errorMessage = "Unknown Reading Type";
                        readingSuccess = false;
                        break;
                }

                if (!readingSuccess)
                {
                    AlertHelper.showMessage(getContext(), host.requireActivity(), errorMessage);
                    return;
                }

                //Try to get current GPS
                host.pendingReading.fix = host.viewModel.getCurrentFix();

                //Capture remarks
                String remark = null;
                try
                {
                    // If the remarks view or its text is missing, the remark is stored as null.
                    remark = remarksInput.getText().toString();
                } catch (Exception ignored)
                {
                }
                host.pendingReading.remark = remark;

                // Instance 2 is given to every newly logged reading; finishReading treats 3 as a
                // skip and sets 1 on an as-found copy.
                host.pendingReading.instance = 2;
            }
            //fall through

            case 1: //Determine if there is preexisting data before proceeding
            {
                // An existing later reading always stops the run here with a confirmation dialog;
                // only a call starting at step 2 or later gets past it while that reading exists.
                if (prompt.laterReading != null)
                {
                    String content;
                    String title = "Log Reading";

                    // A previous skip, instance 3, gets a plain confirmation. Otherwise the text
                    // warns of replacement and, when as-found is enabled on both the view model
                    // and the survey, says the old reading becomes As Found, which is the case
                    // finishReading handles.
                    if (host.selectedRow.prompt.laterReading.instance == 3)  //It was a skip, don't warn
                        content = "This Prompt was previously skipped. Are you sure you want to log a reading?";

                    else
                    {
                        SurveyViewModel vm = host.viewModel;
                        boolean moveOldReading = vm.enableAsFound && vm.survey.allowAsFound;

                        content = "You are about to replace an existing reading.";
                        if (moveOldReading)
                            content += "\nThe previous reading will become the \"As Found\" reading if one does not already exist.";

                        title = host.getString(R.string.replace);
                    }

                    Intent intent = AlertHelper.messageIntent(host.requireContext(), content,
                            7, title, host.getString(R.string.cancel));
                    host.dialogLauncher.launch(intent);
                    return;
                }
            }
            //fall through

            case 2: //Verify that we are in proximity
            {
                // Proximity passes when checking is off or the site has no location; with a
                // location, a missing current fix fails. The fence index picks 3, 9, 15 or 30
                // units of distanceTo, and the test is strict, so a fix exactly 9 away under fence
                // 1 fails.
                boolean proximate = true;
                if (!host.ignoreProximity && host.viewModel.checkProximity)
                {
                    GpsFix loc = host.site.location;
                    if (loc != null)
                    {
                        GpsFix current = host.viewModel.getCurrentFix();
                        proximate = false;
                        if (current != null)
                        {
                            int fenceDistance;
                            switch (host.viewModel.proximityFence)
                            {
                                case 0:
                                    fenceDistance = 3;
                                    break;

                                case 1:
                                    fenceDistance = 9;
                                    break;

                                case 2:
                                    fenceDistance = 15;
                                    break;

                                default:
                                    fenceDistance = 30;
                                    break;
                            }

                            double distance = current.distanceTo(loc);

                            if (distance < fenceDistance)
                                proximate = true;
                        }
                    }
                }

                if (!proximate)
                {
                    Intent intent = AlertHelper.messageIntent(host.requireContext(),
                            "Outside Required Proximity", 2,
                            "Log Reading", "Cancel");
                    host.dialogLauncher.launch(intent);
                    return;
                }
            }
            //fall through

            case 3: //Verify reading(s) match flagged values
            {
                // Cleared first so errors from an earlier run never leak into this check.
                criteriaErrors.setLength(0);

                //Atmospheric and menu readings are written without checks
                SensorConfig checks = prompt.config;
                if (checks.source != 1 && checks.source != 3)
                {
                    String main, off, diff, mainChange, offChange;
                    switch (checks.style)   //Get criteria strings for legible error reporting
                    {
                        case 1:
                            main = "On reading";
                            off = "Off reading";
                            diff = "On-Off difference";
                            mainChange = "On reading change";
                            offChange = "Off reading change";
                            break;

                        case 2:
                            main = "Max reading";
                            off = "Min reading";
                            diff = "Max-Min difference";
                            mainChange = "Max reading change";
                            offChange = "Min reading change";
                            break;

                        default:
                            main = "Reading";
                            off = "Reading";
                            diff = "";
                            mainChange = "Change";
                            offChange = "Change";
                            break;
                    }

                    // For normally negative sensors roundTrip flips the direction each on and off
                    // limit is compared in; see checkLimit.
                    boolean roundTrip = checks.normallyNeg;
                    String value = host.pendingReading.onValue;

                    checkValue(value, checks.flagMax, roundTrip, true, main);
                    checkValue(value, checks.flagMin, roundTrip, false, main);
                    // The change check compares against the first reading only when one exists.
                    if (prompt.firstReading != null)
                        checkPercentDifference(value, prompt.firstReading.onValue, checks.flagPct, mainChange);

                    //Check off value if relevant
                    if (checks.isStyleOneOrTwo() &&
                            (checks.flagMaxOff != null || checks.flagMinOff != null ||
                                    checks.flagPctOff != -1 || checks.flagMinDiff != null ||
                                    checks.flagMaxDiff != null))
                    {
                        // Off values are checked only for styles one and two, and only when at
                        // least one off, off-percent or difference flag is set; a flagPctOff of -1
                        // means no percent limit.
                        value = host.pendingReading.offValue;
                        checkValue(value, checks.flagMaxOff, roundTrip, true, off);
                        checkValue(value, checks.flagMinOff, roundTrip, false, off);
                        if (prompt.firstReading != null)
                            checkPercentDifference(value, prompt.firstReading.offValue, checks.flagPctOff, offChange);

                        //Check difference if relevant
                        if (checks.flagMaxDiff != null || checks.flagMinDiff != null)
                        {
                            double difference = 0;
                            boolean success = true;
                            try
                            {
                                // The difference is the absolute value of on minus off, so on -1.2
                                // and off -0.9 give 0.3. It is compared without roundTrip because
                                // it is never negative.
                                difference = Math.abs(Double.parseDouble(host.pendingReading.onValue) - Double.parseDouble(value));
                            } catch (Exception e)
                            {
                                criteriaErrors.append("\n");
                                criteriaErrors.append("Value(s) for diff criteria check not numeric (");
                                criteriaErrors.append(host.pendingReading.onValue).append(", ").append(value).append(").");
                                success = false;
                            }
                            if (success)
                            {
                                checkLimit(difference, checks.flagMaxDiff, false, true, diff);
                                checkLimit(difference, checks.flagMinDiff, false, false, diff);
                            }
                        }
                    }
                }

                // Any collected error stops the run with a dialog listing the failures under a
                // fixed heading, and the buffer is cleared for the next run.
                if (criteriaErrors.length() != 0)
                {
                    String message = criteriaErrors.toString();
                    message = "Reading does not meet criteria." + (message == null || message.trim().isEmpty() ? "" : message);

                    Intent intent = AlertHelper.messageIntent(host.requireContext(), message,
                            3, "Log Reading", "Retake");
                    host.dialogLauncher.launch(intent);
                    criteriaErrors.setLength(0);
                    return;
                }
            }
            //fall through

            case 4: //Save
                finishReading();
                return;

            default: //Shouldn't get here
                return;
        }
    }

    /**
     * Passes the step straight to logReading, so callers use the same step numbers 0 to 4.
     */
    public final void onButtonClicked(int step)
    {
        logReading(step);
    }

    public void setRange(int range)
    {
        // Replaces the whole range text, dropping the mode and attribute lines setExpanded wrote.
        String rangeText = "Range: " + MeterSettings.rangeNames[range];
        ((TextView) findViewById(R.id.txtRange)).setText(rangeText);
    }

    /**
     * Returns reading based on selected units and shunt capability
     *
     * @param reading string representation of reading
     * @return null if the reading could not be parsed into a rational number
     */
    public final Double parseReading(String reading)
    {
        try
        {
            // "500" with displayMillis becomes 0.5. For a calculated config in a survey using
            // shunt units, that is then divided by shuntMultiplier, so 0.5 over 50 gives 0.01. Any
            // failure, including null input, returns null.
            double check = Double.parseDouble(reading); //Is it a number?
            if (prompt.config.displayMillis)
                check /= 1000;

            //Use shunt multiplier?
            if (!prompt.config.calculated)
                return check;

            return !host.viewModel.survey.noShuntUnits() ? check / prompt.config.shuntMultiplier : check;
        } catch (Exception e)
        {
            return null;
        }
    }

    public final String getReadingLabel(boolean main, SensorConfig config)
    {
        //Account for manual entry labeling
        if (config.calculated)
        {
            // Shunt-calculated configs label both fields alike, raw Amps or raw Volts, with an m
            // before the unit when the config displays millis. Other configs are labelled by
            // style: reading, on and off, or max and min.
            String prefix = "raw ";
            if (config.displayMillis)
                prefix = "raw m";
            if (!host.viewModel.survey.noShuntUnits())
                return prefix + "Amps:";
            else
                return prefix + "Volts:";
        }
        else if (!config.isStyleOneOrTwo())
            return "reading:";
        else if (config.style == 1)
            return main ? "on:" : "off:";
        else
            return main ? "max:" : "min:";
    }

    public final String readManualEntry(boolean main)
    {
        int id = main ? R.id.editManualReading : R.id.editManualReading2;
        try
        {
            CustomEditText lblTxt = findViewById(id);
            return lblTxt.getText().toString();
        } catch (Exception ignored)
        {
            // This is the only place the method sets errorMessage; logReading reports a null
            // return without overwriting it.
            errorMessage = (main ? "" : "2nd ") + "Entry is null";
        }
        return null;
    }

    public final void finishReading()
    {
        SiteFragment activity = host;
        SurveyViewModel vm = activity.viewModel;
        Reading toSave = activity.pendingReading;
        boolean oldHandled = true;

        //First check and handle old data
        if (toSave.instance == 3)  //Skipping prompt, so add skip and delete any previous readings
        {
            // A skip removes both the as-found and the later reading before the skip itself is
            // saved as the new later reading.
            vm.deleteReading(vm.currentPrompt.secondReading);
            vm.deleteReading(vm.currentPrompt.laterReading);
        } else if (vm.currentPrompt.laterReading != null)
        {
            // A previous skip is deleted outright. A real reading becomes the As Found reading,
            // instance 1, only when as-found is enabled on both the view model and the survey and
            // no second reading exists yet.
            if (vm.currentPrompt.laterReading.instance == 3)
                vm.deleteReading(vm.currentPrompt.laterReading);
            else if (vm.enableAsFound && vm.survey.allowAsFound && vm.currentPrompt.secondReading == null)
            {
                //Set as the As-Found Instance
                vm.currentPrompt.secondReading = vm.currentPrompt.laterReading;
                vm.currentPrompt.secondReading.instance = 1;
                vm.currentPrompt.secondReading.promptRowId = vm.currentPrompt.rowId;
                // If that save returns -1, oldHandled is false, so the new reading is neither
                // attached nor saved and stays in host.pendingReading.
                oldHandled = SurveyDatabase.insertOrUpdateReadingNow(vm.currentPrompt.secondReading) != -1;
            }
        }

        //Save
        boolean saved = false;
        if (oldHandled)
        {
            vm.currentPrompt.laterReading = toSave;
            vm.currentPrompt.laterReading.promptRowId = vm.currentPrompt.rowId;
            saved = SurveyDatabase.insertOrUpdateReadingNow(vm.currentPrompt.laterReading) != -1;
        }
        // The site is rebound whether or not the save worked.
        activity.bindSite(false);

        //Advance
        if (saved)
        {
            activity.pendingReading = null;
            // The route is done only when every site's undoneCount is zero; otherwise the host
            // advances to the next prompt.
            boolean doneRoute = true;
            for (SurveySite point : activity.viewModel.survey.sites)
                if (point.undoneCount > 0)
                {
                    doneRoute = false;
                    break;
                }
            if (!doneRoute)
                SiteFragment.advanceToNextPrompt(host, false);
            else
                AlertHelper.showMessage(getContext(), host.requireActivity(), "Route Complete");
        }
    }

    /**
     * roundTrip swaps the comparison but not the wording. A normally negative reading of -1.2
     * against a maximum of -0.85 fails because it is below the limit, and is reported as greater
     * than maximum. A value equal to the limit never fails, and a null limit means no check.
     */
    public final void checkLimit(double test, Double limit, boolean roundTrip, boolean maximum, String reference)
    {
        if (limit == null)
            return;

        //Account for round trip situation
        boolean compareMax = roundTrip ? !maximum : maximum;

        //We have a limit, compare
        boolean fail = (compareMax && test > limit) || (!compareMax && test < limit);
        if (fail)
        {
            criteriaErrors.append("\n");
            criteriaErrors.append(reference).append(" (").append(test).append(") ");
            criteriaErrors.append(maximum ? "is greater than maximum (" : " is less than minimum (");
            criteriaErrors.append(limit).append(")");
        }
    }

    public void setName(String name)
    {
        ((TextView)findViewById(R.id.txtPromptName)).setText(name);
    }

    /**
     * With a limit set, a null value is reported as not captured and unparseable text as not
     * numeric; either way checkLimit is skipped.
     */
    public final void checkValue(String test, Double limit, boolean roundTrip, boolean maximum, String reference)
    {
        if (limit == null)
            return;

        //We have a limit, make sure we have a value to check
        if (test == null)
        {
            criteriaErrors.append("\n");
            criteriaErrors.append("Unable to capture ").append(reference).append(" value");
            return;
        }

        //Make sure test is actually a number before going forward
        double testValue;
        try
        {
            testValue = Double.parseDouble(test);
        } catch (Exception e)
        {
            criteriaErrors.append("\n");
            criteriaErrors.append(reference).append(" value is not numeric (");
            criteriaErrors.append(test).append(").");
            return;
        }

        checkLimit(testValue, limit, roundTrip, maximum, reference);
    }

    /**
     * A threshold of -1 disables the check, and a non-numeric base returns silently. Base 10 with
     * test 12 gives 20, which against a threshold of 15 adds "(10 -> 12) is greater than 15%". A
     * base of 0 gives infinity for a non-zero test, which fails, and NaN when both are 0, which
     * passes.
     */
    public final void checkPercentDifference(String test, String base, int threshold, String reference)
    {
        if (threshold == -1)
            return;

        //Make sure test is actually a number before going forward
        double baseValue;
        try
        {
            baseValue = Double.parseDouble(base);
        } catch (Exception e)
        {
            return;  //if base isn't numeric, this will never get checked so don't even bother making noise
        }

        double testValue;
        try
        {
            testValue = Double.parseDouble(test);
        } catch (Exception e)
        {
            criteriaErrors.append("\n");
            criteriaErrors.append(reference).append(": Value is not numeric (");
            criteriaErrors.append(test).append(").");
            return;
        }

        //We have a percentage limit, compare
        double adjustment = Math.abs((baseValue - testValue) / baseValue) * 100;

        if (adjustment > threshold)
        {
            // Values are reformatted to at most three decimals for the message only.
            DecimalFormat df = new DecimalFormat("0.###");
            base = df.format(baseValue);
            test = df.format(testValue);

            criteriaErrors.append("\n");
            criteriaErrors.append(reference).append(": (");
            criteriaErrors.append(base).append(" -> ").append(test).append(") ");
            criteriaErrors.append("is greater than ").append(threshold).append("%");
        }
    }
}
