/*
 * Turns '$'-delimited device messages into Result objects and into shared parser state, with
 * createRecord choosing the handling by command token. Text replies are cut from the session text.
 * $BATT and $V frames are read from the session's raw bytes. Several text replies change static
 * settings that later binary parsing reads: $ENC sets the base64 layout, $VREF sets the
 * calibration values and $UNIT sets the firmware-based battery scale, so frames are decoded with
 * whatever those replies last set. GPS sentences fill the inherited dilution record, which
 * parsePubx00 turns into a location. Voltages are smoothed by rolling windows in adjustVolts and
 * computeOnOff, and the windows restart when a value moves by more than 1% of the full scale from
 * getTolerance.
 */
package app.battery;

import android.util.Base64;
import android.util.Log;

import ftdi.BlockBuffer;
import app.prefs.PrefStore;

import app.calibration.CalibrationData;
import app.calibration.CalibrationDao;
import app.gps.GpsState;
import app.math.BatteryResult;
import app.math.DeviceInfoResult;
import app.math.LocationResult;
import app.math.MeasurementResult;
import app.math.OnOffGpsSync;
import app.math.Result;
import app.storage.FetchedSerials;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser for VoltTab device messages
 */
public class VoltTabParser extends OnOffGpsSync
{
    public static final byte DOLLAR = "$".getBytes()[0];
    /**
     * Command tokens that createRecord switches on. The constructor appends them after the
     * inherited NO_STRINGS to form sentenceTypes, so a token added here without a matching case in
     * createRecord yields null.
     */
    public static final String[] commandPrefixes = { "$GPS", "$ADC", "$TIMER", "$UNIT", "$BATT", "$VREF", "$V",
            "$;3", "$ENC", "$RANGE",
            "$GPGGA", "$PUBX", "$GPGLL", "$GPGNS", "$PTNL,GGK", "$GPRMC", "$GPVTG", "$GPGSA", "$GPGSV"
    };
    /**
     * Byte value that marks a switch as on in the two switch bytes of a $V frame; any other value
     * reads as off.
     */
    public static byte flagOn = 1;
    /**
     * Set by each $ENC reply of at least 8 characters. It selects the base64 frame layouts in
     * $BATT and $V parsing, and because it is static every parser instance shares it.
     */
    public static boolean base64Enabled = false;
    /**
     * Equal to 2^24, the span of the 24-bit reading in a $V frame, so dividing the raw count by it
     * gives a fraction in [0, 1).
     */
    public static int voltScale = 0x1000000;
    /**
     * Replaced by the first value of a $VREF reply, which also copies it into calibration[0];
     * vrefB likewise takes the second value and goes into calibration[1].
     */
    public static double vrefA = 2.5;
    public static double vrefB = -2.5;
    /**
     * Coefficient i multiplies v to the power i in parseVoltSample, so index 0 is the constant
     * term; with all six left at zero every reading evaluates to 0.
     */
    public static double[] polyCoefficients = new double[6];
    /** The calibration offsets, see {@link CalibrationData} */
    public static double[] calibration = CalibrationData.getInstance().offsets;
    /**
     * Reset to 0 by each successfully parsed TIMER, UNIT, VREF, BATT, GPS, $;3, ADC and V reply;
     * ENC, RANGE and GPS position sentences leave it unchanged.
     */
    public static int unansweredCount = 0;
    public static VoltTabParser instance = null;
    /** ASCII code of the range last selected; '1' is range 2, the default. */
    public static byte rangeCode = 49;
    /**
     * Indexed by a nibble value from 0 to 15 to build the hex dump of a $BATT frame.
     */
    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Battery voltages below batt_low report level 0 and voltages above batt_high report 100.
     * batt_mid picks which linear segment converts the voltages in between.
     */
    public static double batt_low = 3.0;
    public static double batt_mid = 3.4;
    public static double batt_high = 4.1;
    /**
     * Full span in the battery level formula. The level is (batt_scale - x) / batt_scale × 100,
     * where x is (volts - intercept) / slope.
     */
    public static double batt_scale = 4.7;
    /**
     * Slope and intercept of the segment used above batt_mid; the off pair below is used from
     * batt_low up to batt_mid.
     */
    public static double batt_on_slope = -0.17499999999999993;
    public static double batt_on_intercept = 4.1;
    public static double batt_off_slope = -0.5714285714285712;
    public static double batt_off_intercept = 5.685714285714285;
    /**
     * Voltage represented by a raw battery count of 255; setBattVoltRange sets it to 5.0 or 6.6
     * from the firmware version.
     */
    public static double battm_range = 6.6;

    public final String logTag = VoltTabParser.class.getSimpleName();
    public String serialNumber = "sn";
    /**
     * Raw lists holding Double values. onSamples is shared by adjustVolts and computeOnOff, so
     * both methods feed and reset the same on-voltage window.
     */
    public final ArrayList onSamples = new ArrayList();
    public final ArrayList offSamples = new ArrayList();
    /**
     * Largest number of samples kept per window; older samples are dropped from the front and
     * subtracted from the running sum.
     */
    public int windowSize = 20;
    /**
     * Running totals of each window's samples, kept so the mean needs no re-summing; each must
     * change together with its list.
     */
    public double onSum = 0.0;
    public double offSum = 0.0;
    /**
     * Millisecond times of the last on and off readings taken into the windows. A reading whose
     * time equals the stored one counts as a repeat and is not added again.
     */
    public long lastOnTime = 0;
    public long lastOffTime = 0;
    /**
     * Last state seen by adjustVolts, which always writes 0, or by computeOnOff, which writes 1 or
     * 3; a change from it restarts the windows. It starts at -1, so the first call of either
     * method restarts.
     */
    public int lastState = -1;


    /**
     * Configures the inherited framing: '$' separates sentences, and sentenceTypes becomes a new
     * array holding NO_STRINGS followed by every entry of commandPrefixes, so neither source array
     * is modified.
     */
    public VoltTabParser()
    {
        super.delimiter = "$";
        super.label = "VoltTab";
        super.sourceType = "GPS_VoltTab";
        String[] types = Arrays.copyOf(NO_STRINGS, NO_STRINGS.length + commandPrefixes.length);
        System.arraycopy(commandPrefixes, 0, types, NO_STRINGS.length, commandPrefixes.length);
        super.sentenceTypes = types;
    }


    /**
     * Compares the dotted firmware version with 2.13.22: lower versions get 6.6 and that version
     * or higher gets 5.0. Major, minor and patch are read in that order, and an "r" suffix on the
     * patch is removed first. For example "1.9" and "2.13.21r4" give 6.6, while "2.13.22" and
     * "3.0" give 5.0.
     */
    public static void setBattVoltRange(String firmwareVersion)
    {
        // The default is set before parsing, so a version that cannot be parsed, such as "2.13"
        // with no patch field or a non-numeric part, keeps 5.0 after the exception is logged.
        battm_range = 5.0;
        try
        {
            String[] tokens = firmwareVersion.split("\\.");
            int digitVersion = Integer.parseInt(tokens[0]);
            if (digitVersion > 2)
            {
                return;
            }
            if (digitVersion < 2)
            {
                battm_range = 6.6;
                return;
            }
            // Reached only for major version 2.
            digitVersion = Integer.parseInt(tokens[1]);
            if (digitVersion > 13)
            {
                return;
            }
            if (digitVersion < 13)
            {
                battm_range = 6.6;
                return;
            }
            // Reached only for version 2.13; "22r1" becomes "22" before the numeric comparison.
            String sDigitVersion = tokens[2];
            if (sDigitVersion.contains("r"))
            {
                sDigitVersion = sDigitVersion.substring(0, sDigitVersion.indexOf("r"));
            }
            if (Integer.parseInt(sDigitVersion) < 22)
            {
                battm_range = 6.6;
            }
        }
        catch (Exception ex)
        {
            Log.e("SetBattVoltRange()", "Exception: " + ex.getMessage(), ex);
        }

        Log.d("SetBattVoltRange()", "BATT_255 = " + battm_range + "v");
    }

    /**
     * Handles one framed message chosen by its token. Text replies are cut from
     * fileSession.lockOrText between startPos and endPos, while $BATT and $V read the
     * fileSession.data byte array. Only TIMER, RANGE, UNIT, BATT, V, PUBX 00 and the listed NMEA
     * types can return a Result; the other tokens update shared state or only log, and return
     * null. Most cases wrap their parsing in try blocks that log the error and return whatever
     * result had been built by then.
     */
    @Override
    public final Result createRecord(BlockBuffer fileSession, String cmdToken, int startPos, int endPos)
    {
        Result result = null;
        String sentence;
        int recResult;
        switch (cmdToken)
        {
            // The second whitespace-separated word sets cmd: OFF gives 1, SET gives 2 and ON gives
            // 3, and any other word leaves cmd unchanged. The TimerResult is created first, so a
            // sentence with no second word still returns it with cmd unset, but unansweredCount is
            // not reset.
            case "$TIMER":
                sentence = ((String) fileSession.lockOrText).substring(startPos, endPos);
                try
                {
                    if (sentence.startsWith("$TIMER"))
                    {
                        result = new TimerResult();
                        String[] tokens = sentence.split("\\s");
                        if (tokens[1].startsWith("OFF"))
                        {
                            ((TimerResult) result).cmd = 1;
                        }
                        else if (tokens[1].startsWith("SET"))
                        {
                            ((TimerResult) result).cmd = 2;
                        }
                        else if (tokens[1].startsWith("ON"))
                        {
                            ((TimerResult) result).cmd = 3;
                        }
                        unansweredCount = 0;
                    }
                    Log.d(logTag, "Parse response TIMER msg: '" + sentence + "' result=" + result);
                }
                catch (Exception e)
                {
                    Log.e(logTag, "EXCEPTION Parse response TIMER: " + e.getMessage(), e);
                }
                break;
            // The code character sits at index 7, after the six characters of "$RANGE" and one
            // more, which is why at least 8 characters are required. For example "$RANGE 1" yields
            // range 2 and "$RANGE A" yields 10. An unlisted character still returns a RangeResult
            // with range -1.
            case "$RANGE":
                sentence = ((String) fileSession.lockOrText).substring(startPos, endPos);
                recResult = -1;
                try
                {
                    if (sentence.startsWith("$RANGE"))
                    {
                        if (sentence.length() >= 8)
                        {
                            switch ((byte) sentence.charAt(7))
                            {
                                case 'A':
                                    recResult = 10;
                                    break;
                                case '0':
                                    recResult = 5;
                                    break;
                                case '1':
                                    recResult = 2;
                                    break;
                                case '2':
                                    recResult = 1;
                                    break;
                                case '3':
                                    recResult = 0;
                                    break;
                                case '4':
                                    recResult = 7;
                                    break;
                                case '5':
                                    recResult = 4;
                                    break;
                                case '6':
                                    recResult = 6;
                                    break;
                                case '7':
                                    recResult = 3;
                                    break;
                                case '8':
                                    recResult = 9;
                                    break;
                                case '9':
                                    recResult = 8;
                                    break;

                            }
                            result = new RangeResult();
                            ((RangeResult) result).range = recResult;

                            Log.d(logTag, "Parse response RNG msg: '" + sentence + "' result=" + result);
                        }
                        else
                        {
                            Log.e(logTag, "ERROR parsing RNG incorrect message size= " + sentence.length());
                            Log.e(logTag, "RNG message: " + sentence);
                        }
                    }

                }
                catch (Exception e)
                {
                    Log.e(logTag, "EXCEPTION Parse response RNG: " + e.getMessage(), e);
                }
                break;
            // The fields after cleanLine are: 1 name, 2 serial, 3 firmware, 4 board and 5 GPS, so
            // at least six fields are needed. The firmware field resets battm_range, so BATT
            // frames parsed after this reply use the new scale.
            case "$UNIT":
                sentence = ((String) fileSession.lockOrText).substring(startPos, endPos);
                try
                {
                    if (sentence.startsWith("$UNIT"))
                    {
                        String[] words = cleanLine(sentence).split(",");
                        if (words.length > 5)
                        {
                            result = new DeviceInfoResult(label);
                            // The DeviceInfoResult already exists at this point, so an exception
                            // part way through still returns it with only the fields set so far,
                            // and unansweredCount is not reset.
                            try
                            {
                                // get serial and firmware
                                setSerial(words[2]);
                                ((DeviceInfoResult) result).serial = serialNumber == null ? "sn" : serialNumber;
                                String fwv = words[3];
                                if (fwv == null) fwv = "fn";
                                ((DeviceInfoResult) result).firmware = fwv;

                                setBattVoltRange(fwv);

                                ((DeviceInfoResult) result).putInfo("Name", words[1]);
                                ((DeviceInfoResult) result).putInfo("Board", words[4]);
                                ((DeviceInfoResult) result).putInfo("GPS", words[5]);
                                unansweredCount = 0;
                            }
                            catch (Exception ex)
                            {
                                Log.e(logTag, "EXCEPTION parsing DEVICE values: " + ex.getMessage());
                            }
                        }
                    }
                    Log.d(logTag, "Parse response DEVICE msg: '" + sentence + "' result=" + result);
                }
                catch (Exception e)
                {
                    Log.e(logTag, "EXCEPTION Parse response UNIT REQ: " + e.getMessage(), e);
                }
                break;
            // Fields 1 and 2 become vrefA and vrefB and are written into calibration, so every
            // later $V reading is scaled by them. If the second value fails to parse, vrefA has
            // already changed, while vrefB and calibration keep their old values.
            case "$VREF":
                sentence = ((String) fileSession.lockOrText).substring(startPos, endPos);
                Log.d("UsbTest", logTag + ": ParseResponse_VREF start");
                try
                {
                    if (sentence.startsWith("$VREF"))
                    {
                        String vref_cleaned = cleanLine(sentence);
                        String[] vref_tokens = vref_cleaned.split(",");
                        if (vref_tokens.length > 2)
                        {
                            try
                            {
                                vrefA = Double.parseDouble(vref_tokens[1]);
                                vrefB = Double.parseDouble(vref_tokens[2]);
                                calibration[0] = vrefA;
                                calibration[1] = vrefB;

                                Log.d("UsbTest", logTag + ": ParseResponse_VREF a0=" + vrefA + ", a1=" + vrefB);
                                unansweredCount = 0;
                            }
                            catch (Exception ex)
                            {
                                Log.e(logTag, "EXCEPTION parsing VREF values: " + vref_tokens[1] + ", " + vref_tokens[2]);
                            }
                        }
                        else
                        {
                            Log.d("UsbTest", logTag + ": ParseResponse_VREF not enough tokens message=" + vref_cleaned + ", tokens.lenght=" + vref_tokens.length);
                        }
                    }

                }
                catch (Exception e)
                {
                    Log.e(logTag, "EXCEPTION Parse response VREF: " + e.getMessage(), e);
                }
                break;
            // Reads the raw frame bytes and checks that the frame is longer than "$BATT" and
            // begins with its five bytes. The battery count then comes from byte 6, or in base64
            // mode from the first byte decoded from bytes 6 and 7. A 6-byte frame passes the
            // length check but has no byte 6; the exception is caught before any result is
            // created.
            case "$BATT":
                byte[] voltsBytes1200 = (byte[]) fileSession.data;
                try
                {
                    byte[] barr = "$BATT".getBytes();
                    if (voltsBytes1200.length > barr.length)
                    {
                        if (voltsBytes1200[0] == barr[0] &&
                                voltsBytes1200[1] == barr[1] &&
                                voltsBytes1200[2] == barr[2] &&
                                voltsBytes1200[3] == barr[3] &&
                                voltsBytes1200[4] == barr[4])
                        {
                            try
                            {
                                byte B = !base64Enabled ? voltsBytes1200[6] : Base64.decode(new byte[]{voltsBytes1200[6], voltsBytes1200[7]}, 0)[0];
                                result = new BatteryResult();
                                // Masking with 0xFF turns the signed byte into 0 to 255. With
                                // battm_range 6.6, a count of 150 gives 150 / (255 / 6.6) ≈ 3.882
                                // V.
                                int level = B & 0xFF;
                                double volts = (double) level / (255.0 / battm_range);
                                if (volts < batt_low)
                                {
                                    ((BatteryResult) result).level = 0;
                                }
                                else if (volts > batt_high)
                                {
                                    ((BatteryResult) result).level = 100;
                                }
                                else
                                {
                                    double intercept, slope;
                                    // For example, 3.882 V is above batt_mid, so the on pair
                                    // applies: (3.882 - 4.1) / -0.175 ≈ 1.244, then (4.7 - 1.244)
                                    // / 4.7 × 100 ≈ 73.5, which is truncated to 73. A count of 120
                                    // gives about 3.106 V, takes the off pair and ends at level 3.
                                    if (volts > batt_mid)
                                    {
                                        intercept = batt_on_intercept;
                                        slope = batt_on_slope;
                                    }
                                    else
                                    {
                                        intercept = batt_off_intercept;
                                        slope = batt_off_slope;
                                    }
                                    double scaled = (batt_scale - (volts - intercept) / slope) / batt_scale * 100.0;
                                    ((BatteryResult) result).level = (int) (scaled);
                                }
                                unansweredCount = 0;
                            }
                            catch (Exception ex)
                            {
                                Log.e(logTag, "EXCEPTION parsing BATT values: " + ex.getMessage());
                            }
                        }
                    }
                    // hex dump of the raw message
                    StringBuilder hex = new StringBuilder(voltsBytes1200.length + voltsBytes1200.length);
                    // Each byte becomes two uppercase hex digits, high nibble first, so 0x24 is
                    // logged as "24". The builder is sized at one character per nibble, and the
                    // dump is logged whether or not the frame was recognised.
                    for (int i = 0; i < voltsBytes1200.length; i++)
                    {
                        hex.append(HEX_DIGITS[(voltsBytes1200[i] & 0xF0) >>> 4]);
                        hex.append(HEX_DIGITS[voltsBytes1200[i] & 0x0F]);
                    }
                    Log.d(logTag, "Parse response BATT msg: '" + hex.toString() + "' result=" + result);
                }
                catch (Exception e)
                {
                    Log.e(logTag, "EXCEPTION Parse response BATT REQ: " + e.getMessage(), e);
                }
                break;
            // Only logs and resets unansweredCount; recResult appears in the log, but no Result is
            // returned.
            case "$GPS":
                sentence = ((String) fileSession.lockOrText).substring(startPos, endPos);
                recResult = -1;
                try
                {
                    if (sentence.startsWith("$GPS"))
                    {
                        recResult = 0;
                        unansweredCount = 0;
                    }
                    Log.d(logTag, "Parse response GPS msg: '" + sentence + "' result=" + recResult);
                }
                catch (Exception e)
                {
                    Log.e(logTag, "EXCEPTION Parse response GPS: " + e.getMessage(), e);
                }
                break;
            // Like $GPS, this only logs and resets the counter; the count logged is the value
            // before the reset.
            case "$;3"://WD message
                sentence = ((String) fileSession.lockOrText).substring(startPos, endPos);
                recResult = -1;
                try
                {
                    if (sentence.startsWith("$;3"))
                    {
                        recResult = 8;
                        Log.d(logTag, "Parse response WD msg: '" + sentence + "' mWD_UnansweredCnt= '" + unansweredCount + "' result=" + recResult);
                        unansweredCount = 0;
                    }
                }
                catch (Exception e)
                {
                    Log.e(logTag, "EXCEPTION Parse response WD: " + e.getMessage(), e);
                }
                break;
            // Turns base64 mode on when "B64" starts at index 5 and off for anything else there,
            // provided the sentence has at least 8 characters. "$ENC B64" enables it; a shorter
            // reply leaves the mode unchanged.
            case "$ENC":
                sentence = ((String) fileSession.lockOrText).substring(startPos, endPos);
                recResult = -1;
                try
                {
                    if (sentence.startsWith("$ENC"))
                    {
                        if (sentence.length() >= 8)
                        {
                            recResult = 9;
                            base64Enabled = sentence.startsWith("B64", 5);
                            Log.d(logTag, "Parse response ENC msg: '" + sentence + "' result=" + recResult);
                        }
                        else
                        {
                            Log.e(logTag, "ERROR parsing ENC incorrect message size= " + sentence.length());
                            Log.e(logTag, "ENC message: " + sentence);
                        }
                    }

                }
                catch (Exception e)
                {
                    Log.e(logTag, "EXCEPTION Parse response ENC: " + e.getMessage(), e);
                }
                break;

            // Only logs and resets unansweredCount; no Result is returned.
            case "$ADC":
                sentence = ((String) fileSession.lockOrText).substring(startPos, endPos);
                recResult = -1;
                try
                {
                    if (sentence.startsWith("$ADC"))
                    {
                        recResult = 1;
                        unansweredCount = 0;
                    }
                    Log.d(logTag, "Parse response ADC msg: '" + sentence + "' result=" + recResult);
                }
                catch (Exception e)
                {
                    Log.e(logTag, "EXCEPTION Parse response ADC: " + e.getMessage(), e);
                }
                break;


            // Sets messageType 1 and the position from fields 2 to 5. Altitude comes from field 9
            // and falls back to 0.0 when that field is missing or not numeric. No Result is
            // returned, so these values stay only in the shared dilution record.
            case "$GPGGA":
                sentence = ((String) fileSession.lockOrText).substring(startPos, endPos);
                try
                {
                    if (sentence.startsWith("$GPGGA"))
                    {
                        dilution.messageType = 1;
                        String[] words = cleanLine(sentence).split(",");
                        if (words.length >= 9)
                        {
                            setPosition(words[2], words[3], words[4], words[5]);
                            try
                            {
                                dilution.altitude = Double.parseDouble(words[9]);
                            }
                            catch (Exception e)
                            {
                                dilution.altitude = 0.0;
                            }
                            Log.d(logTag, "ParseGGA_NMEA MSG="+ dilution.messageType +" LAT=" + dilution.latitude + " LNG=" + dilution.longitude+ " ALT=" + dilution.altitude);

                        }
                    }

                }
                catch (Exception e)
                {
                    Log.e(logTag, "EXCEPTION Parse GGA NMEA: " + e.getMessage(), e);
                }
                break;

            // The content of these sentence types is not read; each returns a new GpsToggleEvent.
            case "$PTNL,GGK":
            case "$GPGLL":
            case "$GPGNS":
            case "$GPRMC":
            case "$GPVTG":
            case "$GPGSA":
            case "$GPGSV":
                result = new GpsToggleEvent();
                break;

            case "$V":
                result = parseVoltSample((byte[]) fileSession.data);
                break;

            // The two characters after the first comma pick the message kind. "04" updates time
            // state through parsePubx04 and returns null, while "00" returns a location from
            // parsePubx00. Other kinds, and any exception, return null without logging.
            case "$PUBX":
                sentence = ((String) fileSession.lockOrText).substring(startPos, endPos);
                try
                {
                    if (sentence.startsWith("$PUBX"))
                    {
                        int comma = sentence.indexOf(",") + 1;
                        String messageType = sentence.substring(comma, comma + 2);
                        if (messageType.equals("04"))
                        {
                            parsePubx04(sentence);
                        }
                        else if (messageType.equals("00"))
                        {
                            result = parsePubx00(sentence);
                        }
                    }
                }
                catch (Exception ignored)
                {
                }

                break;

        }

        return result;
    }

    /**
     * Smooths one voltage into onVolts with a rolling mean of at most windowSize samples. The
     * window restarts when the new value differs from the current onVolts by more than 1% of
     * getTolerance(), or when lastState was not 0. NaN or infinite input leaves the window
     * unchanged and returns the previous onVolts. For example, with full scale 5.7 the threshold
     * is 0.057: after 1.00, a value of 1.03 joins the window, while 1.10 restarts it as [1.10].
     */
    @Override
    public final double adjustVolts(double volts)
    {
        // nextState is fixed at 0, so after computeOnOff leaves lastState at 1 or 3, the next call
        // here restarts the window, and computeOnOff likewise restarts after a call here.
        int nextState = 0;
        double origOn = this.onVolts;

        double tolerance = getTolerance() * 0.01;

        boolean isNewState = nextState != this.lastState;
        this.lastState = nextState;

        if (Double.isFinite(volts))
        {
            if (Math.abs(origOn - volts) > tolerance || isNewState)
            {
                this.onSamples.clear();
                this.onSum = 0.0;
            }

            this.onSamples.add(volts);
            this.onSum += volts;

            // Past windowSize, the oldest sample is subtracted from the sum and removed, which
            // keeps sum and list in step; with windowSize 20, the 21st sample drops the 1st.
            while (this.onSamples.size() > this.windowSize)
            {
                this.onSum -= ((Double) this.onSamples.get(0)).doubleValue();
                this.onSamples.remove(0);
            }

            volts = this.onSum / this.onSamples.size();
            this.onVolts = volts;
        }

        return this.onVolts;
    }

    /**
     * Walks forward from index while the "volts" field keeps moving one way and returns the last
     * index of that run. The direction is upward when exactly one of clockwise and
     * counterClockwise is set, and downward otherwise. A single flat step is accepted only when
     * the next sample resumes the direction. For example, going upward from 0 over [1, 2, 3, 3, 4,
     * 2], indexes 1 and 2 rise, the flat 3 is followed by 4 so the walk moves to 4, and the drop
     * to 2 stops it at 4.
     */
    @Override
    public final int selectIndex(JSONObject[] samples, int index, boolean clockwise, boolean counterClockwise)
    {
        boolean logClockwise = clockwise && !counterClockwise || !clockwise && counterClockwise;

        for (int i = index + 1; i < samples.length; ++i)
        {
            try
            {
                double prevVolts = samples[i - 1].getDouble("volts");
                double volts = samples[i].getDouble("volts");

                // Entered when the step does not go the wanted way: a real reversal breaks at
                // once, while an equal value looks one sample ahead.
                if ((!logClockwise || !(volts > prevVolts)) && (logClockwise || !(volts < prevVolts)))
                {
                    if (volts != prevVolts)
                    {
                        break;
                    }

                    // At the last element, samples[i + 1] throws; the exception is swallowed and
                    // the loop ends with index unchanged, so a trailing flat step is not counted.
                    // A sample whose "volts" cannot be read is likewise skipped without updating
                    // index.
                    double nextVolts = samples[i + 1].getDouble("volts");

                    if ((!logClockwise || !(nextVolts > volts)) && (logClockwise || !(nextVolts < volts)))
                    {
                        break;
                    }

                    ++i;
                }

                index = i;
            }
            catch (Exception ignore)
            {
            }
        }

        return index;
    }

    /**
     * Lets the inherited computeOnOff classify the event. For results 1 and 3, it then smooths the
     * on and off voltages produced there with separate rolling windows, restarted on a jump beyond
     * 1% of full scale or on a state change. The inherited result code is returned unchanged in
     * every case.
     */
    @Override
    public final int computeOnOff(double eventVolts) throws JSONException
    {
        // These are captured before super.computeOnOff, which may replace onVolts and offVolts.
        // They decide whether the windows restart, and they are restored when no new on or off
        // time has arrived.
        double prevOnVolts = this.onVolts;
        double prevOffVolts = this.offVolts;

        int result = super.computeOnOff(eventVolts);

        if (result == 1 || result == 3)
        {
            try
            {
                boolean isNewState = result != this.lastState;
                this.lastState = result;

                double tolerance = getTolerance() * 0.01;

                if (Double.isFinite(this.onVolts))
                {
                    // A voltage is added only when onTime differs from lastOnTime, so several
                    // events reporting the same on reading add it once.
                    if (this.lastOnTime != this.onTime.getTime())
                    {
                        if (Math.abs(prevOnVolts - this.onVolts) > tolerance || isNewState)
                        {
                            this.onSamples.clear();
                            this.onSum = 0.0;
                        }

                        this.onSamples.add(this.onVolts);
                        this.onSum += this.onVolts;

                        while (this.onSamples.size() > this.windowSize)
                        {
                            this.onSum -= ((Double) this.onSamples.get(0)).doubleValue();
                            this.onSamples.remove(0);
                        }

                        onVolts = this.onSum / this.onSamples.size();

                        this.lastOnTime = this.onTime.getTime();
                    }
                    else
                    {
                        onVolts = prevOnVolts;
                    }
                }

                // Same steps for the off window, using offTime, lastOffTime, offSamples and
                // offSum; the isNewState found above applies to both windows.
                if (Double.isFinite(this.offVolts))
                {
                    if (this.lastOffTime != this.offTime.getTime())
                    {
                        if (Math.abs(prevOffVolts - this.offVolts) > tolerance || isNewState)
                        {
                            this.offSamples.clear();
                            this.offSum = 0.0;
                        }

                        this.offSamples.add(this.offVolts);
                        this.offSum += this.offVolts;

                        while (this.offSamples.size() > this.windowSize)
                        {
                            this.offSum -= ((Double) this.offSamples.get(0)).doubleValue();
                            this.offSamples.remove(0);
                        }

                        offVolts = this.offSum / this.offSamples.size();

                        this.lastOffTime = this.offTime.getTime();
                    }
                    else
                    {
                        offVolts = prevOffVolts;
                    }
                }

                Log.d("NewAlgTest", "onsPast.size() = " + this.onSamples.size() + ", offsPast.size() = " + this.offSamples.size() + ", voltsOn/voltsOff = " + this.onVolts + "/" + this.offVolts);
            }
            catch (Exception e)
            {
                Log.d("NewAlgTest", "Exception: " + e.getMessage());
            }
        }

        return result;
    }

    /**
     * Parse VoltTab GPS message
     */
    public final LocationResult parsePubx00(String sentence)
    {
        LocationResult result = null;
        try
        {
            if (sentence.startsWith("$PUBX"))
            {
                String[] words = sentence.split(",");
                setPosition(words[3], words[4], words[5], words[6]);
                try
                {
                    dilution.horizontalError = Double.parseDouble(words[15]);
                }
                catch (Exception e)
                {
                    dilution.horizontalError = 0.0;
                }
                try
                {
                    dilution.verticalError = Double.parseDouble(words[16]);
                }
                catch (Exception e)
                {
                    dilution.verticalError = 0.0;
                }
                // The combined error is the root sum of squares, so horizontal 3.0 and vertical
                // 4.0 give 5.0; it is stored before updateDopQuality runs.
                dilution.positionError = Math.sqrt(Math.pow(this.dilution.horizontalError, 2) + Math.pow(this.dilution.verticalError, 2));
                updateDopQuality();

                // quality code from the navigation status field
                try
                {
                    // Examples: "G3" gives 13, "D2" gives 22, "DR" gives 6 because it is tested
                    // before the "D" prefix, and "NF" gives 0.
                    String navStatus = words[8];
                    if (navStatus.equals("DR"))
                    {
                        dilution.quality = 6;
                    }
                    else if (navStatus.equals("RK"))
                    {
                        dilution.quality = 16;
                    }
                    else if (navStatus.startsWith("G"))
                    {
                        dilution.quality = navStatus.contains("2") ? 12 : 13;
                    }
                    else if (navStatus.startsWith("D"))
                    {
                        dilution.quality = navStatus.contains("2") ? 22 : 23;
                    }
                    else
                    {
                        dilution.quality = 0;
                    }
                }
                catch (Exception e)
                {
                    dilution.quality = 0;
                }

                try
                {
                    this.dilution.satellites = Integer.parseInt(words[18]);
                }
                catch (Exception e)
                {
                    this.dilution.satellites = 0;
                }

                try
                {
                    this.dilution.utc = Double.parseDouble(words[2]);
                }
                catch (Exception e)
                {
                    this.dilution.utc = 0.0;
                }
 
                result = new LocationResult();
                // The location carries the sourceType set in the constructor.
                result.location = dilution.toLocation(sourceType);
                Log.d(logTag, "ParsePUBX00 MSG="+ dilution.messageType + " UTC="+this.dilution.utc +" LAT=" + dilution.latitude + " LNG=" + dilution.longitude + " QTY=" + dilution.quality + " SVs=" + dilution.satellites + " ALT=" + dilution.altitude + " HDOP=" + dilution.horizontalError + " PDOP=" + dilution.positionError);

            }
        }
        catch (Exception ignore)
        {
        }

        return result;
    }


    /**
     * Parse VoltTab GPS message
     */
    public final int parsePubx04(String sentence)
    {
        int recResult = -1;
        try
        {
            if (sentence.startsWith("$PUBX"))
            {
                String[] words = sentence.split(",");
                String deviation = words[6];
                // A field without "D" is kept as a number, and it is persisted through PrefStore.putString only
                // when it differs from storedLeapSeconds. A field with "D" loses the letter and
                // becomes differentialAge; the other branch leaves that age at its previous value
                // for parseGpsTime. differential is set before parsing, so a non-numeric field
                // still changes it while the method returns -1.
                if (!deviation.contains("D"))
                {
                    dilution.differential = true;
                    int value = Integer.parseInt(deviation);
                    if (value != GpsState.storedLeapSeconds)
                    {
                        PrefStore.putString("pref1202", Integer.toString(value));
                        GpsState.storedLeapSeconds = value;
                    }
                    GpsState.leapSecondsLoaded = true;
                }
                else
                {
                    dilution.differential = false;
                    deviation = deviation.replace("D", "");
                    dilution.differentialAge = Integer.parseInt(deviation);
                }
                dilution.previousTime = dilution.time;
                dilution.time = new Date();
                dilution.gpsTime = parseGpsTime(words[2], words[3], dilution.differential, GpsState.utcOffset(), dilution.differentialAge);
                recResult = 13;

            }
        }
        catch (Exception ignore)
        {
        }

        return recResult;
    }

    /**
     * Returns the number after the last '-' of the given text, or null for null.
     */
    public static String stripSuffixNumber(String s)
    {
        int number;
        String ret = s;
        if (s != null)
        {
            s = s.substring(s.lastIndexOf('-') + 1);
            number = Integer.parseInt(s);
            ret = String.valueOf(number);
        }
        return ret;
    }

    /**
     * Stores the stripped serial and starts CalibrationDao.runInBackground with the full serial
     * when the stripped form differs from serialNumber, or when the full form differs from
     * CalibrationData's serialNumber. Otherwise nothing is started. Any exception, such as a
     * serial whose tail is not a number, sets serialNumber to "sn".
     */
    public final void setSerial(String ser)
    {
        try
        {
            String newSerial = stripSuffixNumber(ser);
            if (!serialNumber.equals(newSerial) || !ser.equals(CalibrationData.getInstance().serialNumber))
            {
                serialNumber = newSerial;
                CalibrationDao.runInBackground(ser, FetchedSerials.needsSync(ser));
            }
        }
        catch (Exception exc)
        {
            serialNumber = "sn";
        }
        Log.d(logTag, "SetSerial(" + ser + ") serial = " + serialNumber);
    }

    /**
     * Parse V message of VoltTab sample data to MeasurementResult
     */
    public final MeasurementResult parseVoltSample(byte[] voltsBytes)
    {
        MeasurementResult result = null;
        try
        {

            if (voltsBytes.length > "$V".getBytes().length)
            {
                if (voltsBytes[0] == "$V".getBytes()[0] && voltsBytes[1] == "$V".getBytes()[1])
                {
                    if (base64Enabled && voltsBytes.length < 17 || !base64Enabled && voltsBytes.length < 14)
                    {
                        Log.e(logTag, "ERROR parsing V incorrect message size= " + voltsBytes.length);
                        Log.e(logTag, "Output_V message: " + Arrays.toString(voltsBytes));
                    }
                    else
                    {
                        try
                        {
                            byte[] arr3;
                            byte[] arr5;
                            byte B10, B11, B12;
                            if (base64Enabled)
                            {
                                arr3 = Base64.decode(new byte[]{voltsBytes[3], voltsBytes[4], voltsBytes[5], '='}, 0);
                                arr5 = Base64.decode(new byte[]{voltsBytes[7], voltsBytes[8], voltsBytes[9], voltsBytes[10]}, 0);
                                B10 = (byte) (voltsBytes[13] & 0x80);
                                B11 = voltsBytes[15];
                                B12 = voltsBytes[16];
                            }
                            else
                            {
                                arr3 = new byte[2];
                                arr5 = new byte[3];

                                System.arraycopy(voltsBytes, 3, arr3, 0, 2);
                                System.arraycopy(voltsBytes, 6, arr5, 0, 3);

                                B10 = (byte) (voltsBytes[9] & 0x80);
                                B11 = voltsBytes[11];
                                B12 = voltsBytes[12];
                            }

                            // The reading is used only while bit 7 of the flag byte is clear; a
                            // set bit is logged as a sample already read and skipped.
                            if (B10 == 0)
                            {
                                // Assembles the reading big-endian, so bytes 0x80 0x00 0x00 give
                                // 8388608, which divided by voltScale is 0.5.
                                int res = 0;
                                int final_i = arr5.length - 1;
                                for (int i = 0; i < arr5.length; i++)
                                {
                                    int b = (arr5[i] & 0xFF);
                                    b <<= ((final_i - i) * 8);
                                    res |= b;
                                }
                                // For example, with calibration[0] = 2.5 and calibration[1] =
                                // -2.5, ad is 10, so 0.5 becomes 10 × 0.5 - 2.5 = 2.5, and a raw
                                // count of 0 gives calibration[1].
                                double ad = (calibration[0] - calibration[1]) * 2.0;
                                double v = (double) res / (double) voltScale;
                                v = ad * v + calibration[1];

                                // Sums polyCoefficients[i] × v^i, so coefficients {0, 2, 0, 0, 0,
                                // 0} turn a v of 2.5 into 5.0.
                                double accumulator = 0;
                                for (int i = 0; i < polyCoefficients.length; i++)
                                {
                                    double c = polyCoefficients[i];
                                    accumulator += (c * Math.pow(v, i));
                                }

                                // Results beyond 1.1 times the full scale are replaced by fixed
                                // markers, 1.1E23 above the range and 1.2E23 below it. With full
                                // scale 5.7, the limits are ±6.27.
                                if (accumulator > getTolerance() * 1.1)
                                {
                                    accumulator = 1.1E23;
                                    Log.d("OverTest", "Over Pos");
                                }
                                else if (accumulator < (getTolerance() * 1.1) * (-1))
                                {
                                    accumulator = 1.2E23;
                                    Log.d("OverTest", "Over Neg");
                                }

                                // The timer is two big-endian bytes divided by 32.7675 and
                                // truncated. For example, 0x03 0xE8 (1000) gives about 30.5, so
                                // parseVoltsTime receives 30, and its result goes into the
                                // inherited lastSampleTime.
                                int t = ((arr3[0] & 0xFF) << 8) + (arr3[1] & 0xFF);
                                double sampleLength = t / 32.7675;
                                t = (int) sampleLength;
                                lastSampleTime = parseVoltsTime(t);

                                // A switch byte counts as on only when it equals flagOn, and only
                                // once the inherited callCount is above 30; until then both
                                // switches report off.
                                boolean switch_a = false;
                                boolean switch_b = false;
                                if (callCount > 30)
                                {
                                    switch_a = (B11 == flagOn);
                                    switch_b = (B12 == flagOn);
                                }
                                result = createReading(accumulator, switch_a, switch_b);
                                unansweredCount = 0;
                            }
                            else
                            {
                                Log.w(logTag, "Parsing V sample already read...ignoring");
                                Log.w(logTag, "Output_V message: " + Arrays.toString(voltsBytes));
                            }
                        }
                        catch (Exception ex)
                        {
                            Log.e(logTag, "EXCEPTION parsing V values: " + ex.getMessage());
                            Log.e(logTag, "Output_V message: " + Arrays.toString(voltsBytes));
                        }
                    }
                }
            }
        }

        catch (Exception e)
        {
            Log.e(logTag, "EXCEPTION Parse output V: " + e.getMessage(), e);
        }
        return result;
    }


    /**
     * Returns the full-scale range for the current settings mode.
     */
    public final double getTolerance()
    {
        double tolerance;
        switch (settings.range)
        {
            case 0:
                tolerance = 0.04;
                break;
            case 1:
                tolerance = 0.4;
                break;
            case 4:
            case 5:
                tolerance = 57;
                break;
            case 3:
            case 8:
                tolerance = 40;
                break;
            case 6:
            case 9:
                tolerance = 400;
                break;
            case 7:
                tolerance = 570;
                break;
            case 10:
                tolerance = 4;
                break;
            default:
                tolerance = 5.7;
                break;

        }

        return tolerance;
    }
}
