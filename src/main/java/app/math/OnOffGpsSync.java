/*
 * Keeps a shared, lock-guarded deque of timestamped voltage samples and turns it into an ON and
 * OFF reading chosen by settings.meterMode. Time stamps come from parseVoltsTime, which places a
 * sample's millisecond offset after the pulse time set by parseGpsTime, or interpolates from the
 * previous stamp when there is no sync. createReading is the entry point per sample: it calls
 * addSample to append and trim the buffer, then computeOnOff works on a copy of it. Most state is
 * static, so every instance shares it, and getInstance hands out one lazily built object. GPS text
 * can also be split into records, and coordinates and dilution can be turned into a position and a
 * quality label.
 */
package app.math;

import android.util.Log;

import ftdi.BlockBuffer;

import app.device.DeviceManager;
import app.device.TaskRunner;

import app.gps.GpsState;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Buffers probe voltage samples and derives the ON and OFF values of a cathodic protection
 * cycle from them, using the time of a GPS stream to synchronize the readings.
 * <p>
 * It also parses GPS sentences to obtain position information.
 */
public class OnOffGpsSync {
    public static final String[] NO_STRINGS = new String[0];
    /**
     * Shared meter configuration; meterMode picks both the buffer window in addSample and the
     * algorithm in computeOnOff.
     */
    public static final MeterSettings settings = new MeterSettings();
    /**
     * Incremented once per createReading call; it decides when a reading is reported and gates the
     * two task threads, which need at least 30 calls.
     */
    public static int callCount = 0;
    /**
     * A reading is built when callCount % reportInterval == 0, so 1 reports every call; 0 makes
     * the modulo throw ArithmeticException, which createReading catches, so it returns null.
     */
    public static int reportInterval = 1;
    public static int counter = 1;
    public static int scale = 1;
    /**
     * When true, createReading skips buffering and builds a plain reading from the raw volts
     * instead of an ON/OFF computation.
     */
    public static boolean suppressed = false;
    /**
     * The sampleTime of the previous parseVoltsTime call, used to detect a counter that went
     * backwards and to measure elapsed time without sync.
     */
    public static long lastPulseMs = 0L;
    /**
     * Set by parseGpsTime when a GPS time later than the previous one arrives; cleared by
     * parseVoltsTime on gaps; style 3 needs it to be true.
     */
    public static boolean haveGpsSync = false;
    /**
     * The inverse of haveGpsSync as left by the last parseGpsTime; while true, parseVoltsTime
     * keeps the stream unsynced.
     */
    public static boolean resetPulse = false;
    /**
     * Epoch milliseconds of the last parsed GPS time; 0 means no GPS time has been seen, which
     * parseVoltsTime treats as no sync.
     */
    public static long gpsPulse = 0L;
    /**
     * True from parseGpsTime until the next parseVoltsTime call, so each GPS time is counted as
     * fresh for exactly one sample.
     */
    public static boolean pulseSet = false;
    /**
     * In waveform mode addSample keeps a 50 ms window when meterMode is 0, and createReading
     * builds no readings.
     */
    public static boolean waveformMode = false;
    /**
     * Set once trimming first drops a sample in waveform mode; createReading then stops adding
     * samples.
     */
    public static boolean waveformDone = false;
    /**
     * The first interpolated time seen in waveform mode; while it is 0 the next interpolated time
     * is stored here instead of being rounded.
     */
    public static long firstSyncTime = 0L;
    /**
     * Guards rawData in addSample, computeOnOff and clearRawData, since the static buffer is
     * reached from static and instance code alike.
     */
    public static final Object lock = new Object();
    /**
     * Samples as JSON objects with "volts" and "sampleTime" (epoch ms), in insertion order, oldest
     * first.
     */
    public static final ArrayDeque<JSONObject> rawData = new ArrayDeque<>();
    public static OnOffGpsSync instance = null;
    public static boolean threadOneStarted = false;
    public static boolean threadTwoStarted = false;
    /**
     * Times of the chosen ON and OFF samples; style 2, style 5 and markCycleFailed set both to
     * lastSampleTime.
     */
    public Date onTime;
    public Date offTime;
    /**
     * Time stamp given to each new sample by addSample; it must be non-null before addSample runs,
     * and parseVoltsTime moves it forward from it without sync.
     */
    public Date lastSampleTime;
    public final String tag = OnOffGpsSync.class.getSimpleName();
    /**
     * Record prefixes searched by parseRecords; while null, parseBytes returns null without
     * parsing.
     */
    public String[] sentenceTypes = null;
    public String delimiter = "";
    /**
     * Holds the dilution values, the fix label and the signed latitude and longitude.
     */
    public final GpsState dilution = new GpsState();
    public String sourceType = "gps";
    public String label = null;
    /**
     * Both start at a large finite value and are replaced by computeOnOff or markCycleFailed.
     */
    public double onVolts = 1E23;
    public double offVolts = 1E23;
    /**
     * Signalled by addSample when waveform capture completes, so a thread waiting on it can read
     * the full buffer.
     */
    public final SignalLatch waveformLatch = new SignalLatch(0);
    /**
     * Throttles the addSample debug log to one line in six calls.
     */
    public int logCounter = 0;

    /**
     * Add a sample to the buffer
     *
     * @param volts Value of the sample taken
     */
    public final synchronized void addSample(double volts) {
        // Stamps the sample with lastSampleTime rather than with any time of its own. Only
        // JSONException is caught, so a null lastSampleTime throws to the caller; createReading
        // checks for null first. The method holds both the instance monitor and lock, because
        // computeOnOff and the static clearRawData reach rawData through lock only.
        try {
            synchronized (lock) {
                DeviceManager.ensureConnected();
                ArrayDeque<JSONObject> rd = rawData;
                Date tsd = lastSampleTime;
                JSONObject sample = new JSONObject();
                sample.put("volts", volts);
                sample.put("sampleTime", tsd.getTime());
                rd.addLast(sample);
                long ago; //length of time in milliseconds to keep data in the buffer
                // Sets how far back samples are kept. Mode 0 keeps 2000 ms, or 50 ms in waveform
                // mode; mode 4 keeps 2000 ms and mode 5 keeps intervalMs. Any other mode keeps two
                // full cycles, e.g. ON 700 + OFF 300 keeps 2000 ms.
                switch (settings.meterMode) {
                    case 0:
                        if (waveformMode) {
                            ago = 50 - 0;
                        } else {
                            ago = 2000;
                        }
                        break;
                    case 4:
                        ago = 2000;
                        break;
                    case 5:
                        ago = settings.intervalMs;
                        break;
                    default:
                        ago = settings.onTimeMs + settings.offTimeMs; //ON + OFF
                        ago *= 2; //two cycles back
                }
                long cTime = lastSampleTime.getTime();
                long ageTime = cTime - ago;
                JSONObject last = rd.peekFirst();

                //trim out phantom packets
                if (rd.size() == 2) {
                    last = rd.pollFirst();
                    long nextStamp = rd.peekFirst().getLong("sampleTime");
                    if (nextStamp - last.getLong("sampleTime") < 150) {
                        rd.addFirst(last);
                    } else {
                        last = rd.peekFirst();
                    }
                }

                int rp;
                rp = 50;
                boolean doPrint = false;
                // The counter reaches 6 on every sixth call and resets to 0, which sets doPrint
                // for that call.
                if (++logCounter > 5) {
                    logCounter = 0;
                    doPrint = true;
                }

                if (doPrint)
                    Log.d(tag, "AddSampleToRawData: volts=" + volts + " time=" + lastSampleTime.getTime() + " ago=" + ageTime + " samp=" + (last != null ? (Object) last.getLong("sampleTime") : "null") + " mode=" + waveformMode + " style=" + settings.meterMode + " rp=" + rp + " rdSize=" + rd.size());
                // Removes samples from the front only while they are older than the window, so it
                // stops at the first stamp inside it. An old sample behind a newer one is not
                // reached.
                while (last != null && last.getLong("sampleTime") < ageTime) {
                    if (waveformMode)
                        Log.d(tag, "AddSampleToRawData: wavebuffer full ");
                    rd.removeFirst();
                    last = rd.peekFirst();
                    // In waveform mode, any removal marks the capture as complete and releases
                    // waiters on waveformLatch.
                    if (waveformMode) {
                        Log.d(tag, "AddSampleToRawData: waveformDone");
                        waveformDone = true;
                        waveformLatch.signal();
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(tag, "Exception: " + e.getMessage());
        }
    }

    /**
     * Parses the time of a GPS sentence.
     *
     * @param timeOfDay time as hhmmss.ss
     * @param date date as ddmmyy
     * @param usingGPSTime whether the time is used without offset
     * @param PPS offset in seconds
     * @param TZ offset in seconds subtracted from PPS
     */
    public final Date parseGpsTime(String timeOfDay, String date, boolean usingGPSTime, int PPS, int TZ) {
        // Builds a UTC Calendar date from ddmmyy (year 2000 + yy, Calendar month mm - 1) and
        // hhmmss with milliseconds zeroed. It then compares the result with the previous gpsPulse
        // to decide sync and stores it as the new pulse that parseVoltsTime consumes.
        Date gpsDate;

        Log.d("GPSTest", "HMS = " + timeOfDay);
        // Only hms[0] is used, so fractional seconds are dropped; the seconds field is everything
        // after the fourth character. A bad field makes parseInt or substring throw to the caller.
        String[] hms = timeOfDay.split("\\."); //get hour minutes seconds without decimal seconds

        TimeZone utc = TimeZone.getTimeZone("UTC");
        Calendar c = Calendar.getInstance(utc);
        c.set(Integer.parseInt("20" + date.substring(4, 6)), Integer.parseInt(date.substring(2, 4)) - 1, Integer.parseInt(date.substring(0, 2)), Integer.parseInt(hms[0].substring(0, 2)), Integer.parseInt(hms[0].substring(2, 4)), Integer.parseInt(hms[0].substring(4)));
        c.set(Calendar.MILLISECOND, 0);//zero out milliseconds
        gpsDate = c.getTime();
        long msec = gpsDate.getTime();
        // Without GPS time the result moves (PPS - TZ) seconds earlier, e.g. PPS 5 and TZ 2 give
        // 3000 ms earlier. The product is computed in int before being subtracted from the long.
        if (!usingGPSTime) {
            //shift by the offset in seconds
            gpsDate.setTime(msec - (PPS - TZ) * 1000);
        }
        // Sync needs a time strictly later than the previous pulse. A repeated or earlier time
        // clears sync and sets resetPulse, so parseVoltsTime stays unsynced until a later time
        // arrives.
        if (gpsDate.getTime() > gpsPulse) {
            haveGpsSync = true;
        } else {
            haveGpsSync = false;
        }
        resetPulse = !haveGpsSync;

        gpsPulse = gpsDate.getTime();
        pulseSet = true;//reset by parseVoltsTime
        Log.d("GPSTest", "haveGPSSync set to " + haveGpsSync + " in ParseGPSTime(). gpsPulse set to " + gpsPulse);

        try {
            // Used for logging only: "hh" is a 12-hour field in the default time zone, and any
            // formatting exception is ignored.
            SimpleDateFormat hhmm = new SimpleDateFormat("hhmmss");
            Log.d("SyncTest", "gpsPulse = " + hhmm.format(gpsDate));
        } catch (Exception e) {
        }
        return gpsDate;
    }

    /**
     * Converts the elapsed time in ms since the last pulse into a Date
     *
     * @param sampleTime elapsed ms since the last pulse
     * @return Date containing circuit Time
     */
    public final Date parseVoltsTime(long sampleTime) {
        // Extra milliseconds added to a synced time when the counter has gone backwards since the
        // previous call and GPS has not refreshed the pulse.
        long circTime = 0;
        // Reads the flag and clears it, so a GPS time counts as new for just this one call.
        boolean pulseWasSet = pulseSet;
        pulseSet = false;// set again by parseGpsTime whenever a new GPS time is read

        if (lastSampleTime == null)
            lastSampleTime = new Date();

        // Starts at the current wall-clock time and is returned unchanged when neither branch
        // below sets it.
        Date d = new Date();
        try {
            // A counter beyond 2000 ms means no pulse arrived for over two seconds; sync is
            // dropped, and modes 3 and 4 also discard the buffer, whose stamps would no longer
            // line up.
            if (sampleTime > 2000) {
                if (settings.meterMode == 3 || settings.meterMode == 4) {
                    clearRawData();
                }
                Log.d("GPSTest", "haveGPSSync set to false because ms > 1000. ms=" + sampleTime);
                haveGpsSync = false;//GPS signal lost or missing, use circuit time and interpolation
            } else if (resetPulse || gpsPulse == 0) {
                Log.d("GPSTest", "haveGPSSync set to false because (resetPulse || gpsPulse == 0) = true." + " resetPulse=" + resetPulse + ", gpsPulse=" + gpsPulse);
                haveGpsSync = false;//GPS signal lost or missing, use circuit time and interpolation
            } else if (gpsPulse + sampleTime < lastSampleTime.getTime() && !pulseWasSet) {
                if (sampleTime < lastPulseMs && lastPulseMs - sampleTime <= 0) {
                    sampleTime = lastPulseMs + 1;
                } else if (lastPulseMs > 1900) {
                    haveGpsSync = false;//beyond interpolation
                } else if (haveGpsSync) {
                    circTime = sampleTime + 1000 > lastPulseMs ? 1000 : 2000;
                }
            }
            // Synced time is the pulse plus the counter, e.g. pulse T and sampleTime 250 give T +
            // 250.
            if (haveGpsSync) {
                d.setTime(gpsPulse + sampleTime + circTime);
            } else {
                // Without sync the stamp moves forward by the growth of the counter, e.g. from 300
                // to 450 gives lastSampleTime + 150. No growth leaves d at the wall-clock time.
                long elapsed = Math.max(0, sampleTime - lastPulseMs);//sampleTime relative to lastPulseMs
                if (lastSampleTime != null && elapsed != 0)
                    d.setTime(lastSampleTime.getTime() + elapsed);
                // In waveform mode, once firstSyncTime is set, a counter that went back is stamped
                // from lastSampleTime plus the distance of lastPulseMs to its nearest whole second
                // plus sampleTime. E.g. lastPulseMs 1980 gives min(980, 20) = 20, and sampleTime
                // 30 adds 50 ms in all. Otherwise the counter difference is added.
                if (waveformMode) {
                    if (firstSyncTime == 0) {
                        firstSyncTime = d.getTime();
                    } else {
                        if (sampleTime < lastPulseMs && lastPulseMs - sampleTime > 0) {
                            long roundedLastPulse = (lastPulseMs / 1000) * 1000;
                            long cDiff, oDiff;
                            cDiff = Math.abs(roundedLastPulse - lastPulseMs);
                            oDiff = Math.abs((roundedLastPulse + 1000) - lastPulseMs);
                            long devisibleThousand = lastSampleTime.getTime() + Math.min(cDiff, oDiff) + sampleTime;
                            d.setTime(devisibleThousand);
                        } else {
                            long not1000 = sampleTime - lastPulseMs + lastSampleTime.getTime();
                            d.setTime(not1000);
                        }
                    }
                }
            }
            // Stored only when nothing above threw, so after an exception the next call compares
            // against the older value.
            lastPulseMs = sampleTime;
        } catch (Exception e) {
            Log.e(tag, new StringBuilder().append("Exception in ParseVoltsTime(").append(sampleTime).append(") : ").append(e.getMessage()).toString());
        }
        return d;
    }

    /**
     * Uses positionDop when it is nonzero, otherwise positionError, then labels the value by upper
     * bounds checked in order: e.g. 1.5 gives "excellent", 7 "moderate" and 25 "poor".
     */
    public final void updateDopQuality() {
        // The position dilution rates the fix: the parsed PDOP, else the one combined from HDOP
        // and VDOP.
        dilution.value = dilution.positionDop != 0 ? dilution.positionDop : dilution.positionError;
        //the higher the dilution, the worse the expected accuracy
        if (dilution.value > 0 && dilution.value <= 1) dilution.fixType = "ideal";
        else if (dilution.value <= 2) dilution.fixType = "excellent";
        else if (dilution.value <= 5) dilution.fixType = "good";
        else if (dilution.value <= 10) dilution.fixType = "moderate";
        else if (dilution.value <= 20) dilution.fixType = "fair";
        else if (dilution.value > 20) dilution.fixType = "poor";
        else dilution.fixType = "fix";
    }

    /**
     * Compute OnOff state from the buffered samples and store the ON and OFF values
     *
     * @param volts - the current circuit voltage
     * @return the style that produced the values, or -1 on failure
     */
    public int computeOnOff(double volts) throws JSONException {
        // Copies the buffer under lock and works on the copy, so addSample can keep appending
        // meanwhile. It first finds, within the window before the newest sample, the
        // largest-magnitude value and the extreme value on the opposite side, then branches on
        // meterMode: 1 finds edges, 2 takes the extremes, 3 reads at GPS-timed offsets and 5 takes
        // the most frequent value. It returns the style, or -1 after markCycleFailed, which fills
        // the fields from the current volts.
        JSONObject[] samples;

        synchronized (lock) {
            ArrayDeque<JSONObject> rd = rawData;
            if (rd.size() == 0) {
                markCycleFailed(volts, " - rawData size=0");
                return (-1);
            }
            samples = rd.toArray(new JSONObject[0]);
        }

        int wsize = samples.length;
        int i = wsize - 1;
        int len; //time in ms to calculate data in

        // The window is intervalMs in mode 5; otherwise it is one cycle minus 100 ms, e.g. 700 +
        // 300 gives 900 ms back from the newest stamp.
        if (settings.meterMode == 5) {
            len = settings.intervalMs;
        } else {
            int cycle = settings.onTimeMs + settings.offTimeMs;
            DeviceManager.ensureConnected();
            len = cycle - 100;
        }
        long lastTime = samples[i].getLong("sampleTime"); //timestamp of the newest item
        long tstamp = lastTime - len; //oldest allowed item

        //value of largest magnitude within the time span
        double peakVolts = Double.POSITIVE_INFINITY;
        // Walks from the newest sample back while stamps stay inside the window. The newest sample
        // is always examined, and over-range values are skipped, so peakVolts stays infinite when
        // every value is over range.
        do {
            double v = samples[i].optDouble("volts");
            if (!MeterSettings.isOverRange(v) && (Double.isInfinite(peakVolts) || Math.abs(v) > Math.abs(peakVolts)))
                peakVolts = v;
        } while (--i >= 0 && samples[i].getLong("sampleTime") >= tstamp);
        // onSet is true only when a sample older than the window exists, that is, the buffer
        // reaches back a full span; styles 1 and 3 report "Not enough readings" otherwise.
        int onstart = (i + 1); //index of the oldest sample within the time span
        boolean onSet = (i >= 0);
        // A negative peak makes the second scan look for the most positive value; otherwise,
        // including an infinite peak, it looks for the most negative one.
        boolean usePlus = (peakVolts < 0);

        //extreme value on the side opposite to the peak
        int j = wsize - 1;
        double oppositeVolts = Double.POSITIVE_INFINITY;
        do {
            double temp = samples[j].optDouble("volts");
            if (!MeterSettings.isOverRange(temp) && (Double.isInfinite(oppositeVolts) || (usePlus ? (temp > oppositeVolts) : (temp < oppositeVolts)))) {
                oppositeVolts = temp;
            }
        } while (--j >= 0 && samples[j].getLong("sampleTime") >= tstamp);
        if (Double.isInfinite(oppositeVolts)) {
            oppositeVolts = peakVolts;
        }
        // Checks the values left by the previous computation and only logs.
        if (Double.isInfinite(onVolts) || Double.isInfinite(offVolts)) {
            Log.w("MIN/MAX", "Infinite Values");
        }
        int style = settings.meterMode;
        String reason;
        if (style == 1) {
            if (onSet) {
                boolean found = false;
                try {
                    int onTimeMs = settings.onTimeMs;
                    // Milliseconds per sample, assuming the buffer spans two cycles. E.g. ON
                    // 700 + OFF 300 over 100 samples gives 20 ms, so maxImax 35, maxImin 15 and
                    // minCount 50.
                    float valueRate = (settings.offTimeMs + onTimeMs) * 2f / wsize;
                    int maxImax = Math.round(onTimeMs / valueRate);
                    int maxImin = Math.round(settings.offTimeMs / valueRate);
                    int minCount = Math.min(wsize, maxImax + maxImin);

                    double[] vFilter = new double[wsize];
                    long[] tFilter = new long[wsize];

                    int newest = wsize - 1;
                    double prevVolt = vFilter[newest] = samples[newest].getDouble("volts");
                    tFilter[newest] = samples[newest].getLong("sampleTime");

                    // Steps are searched only among the newest minCount samples, k from newest - 1
                    // down to manSepMin + 1. E.g. wsize 100 and minCount 50 scan indexes 98 to 51;
                    // the loop at 366 then fills the filter arrays for the older ones.
                    int manSepMin = wsize - minCount;
                    int k = newest - 1;
                    double maxDiff = 0; //largest falling/rising step
                    double maxSkip = 0; //largest rising/falling step
                    int mini = 0;
                    int maxi = 0; //index of rising and falling edges

                    while (k > manSepMin) {
                        double volt = samples[k].getDouble("volts");
                        vFilter[k] = volt;
                        tFilter[k] = samples[k].getLong("sampleTime");
                        double verticalStep = (prevVolt - volt);
                        // Each step compares the older sample k with the newer prevVolt. mini
                        // marks the largest step in one direction and maxi the largest in the
                        // other, and usePlus swaps which direction is which.
                        if (Math.abs(verticalStep) > maxDiff && ((usePlus && volt < prevVolt) || (!usePlus && volt > prevVolt))) {
                            maxDiff = Math.abs(verticalStep);
                            mini = k;
                        }
                        if (Math.abs(verticalStep) > maxSkip && ((usePlus && volt > prevVolt) || (!usePlus && volt < prevVolt))) {
                            maxSkip = Math.abs(verticalStep);
                            maxi = k;
                        }
                        k--;
                        prevVolt = volt;
                    }
                    for (; k >= 0; k--) {
                        vFilter[k] = samples[k].getDouble("volts");
                        tFilter[k] = samples[k].getLong("sampleTime");
                    }

                    // The gap between the two edges is compared with the expected ON and OFF
                    // sample counts. E.g. with 35 and 15, a gap of 33 is nearest the ON span, and
                    // a swap leaves mini as the later edge; a gap nearer the OFF span leaves mini
                    // as the earlier one.
                    int xskip = Math.abs(mini - maxi);
                    boolean maxIsNearest = (Math.abs(maxImax - xskip) < Math.abs(maxImin - xskip));
                    if ((maxIsNearest && mini < maxi) || (!maxIsNearest && mini > maxi)) {
                        int swap = mini;
                        mini = maxi;
                        maxi = swap;
                    }

                    // findExtremum walks back from each edge to the end of its slope; ON uses the
                    // up direction and OFF the down direction, relative to usePlus.
                    int onIndex = findExtremum(samples, mini, true, usePlus);
                    onVolts = vFilter[onIndex];
                    onTime = new Date(tFilter[onIndex]);

                    int offIndex = findExtremum(samples, maxi, false, usePlus);
                    int tLim = settings.offTimeMs;
                    // For OFF periods over one second, move back to the last sample at or before
                    // offTime - offTimeMs + 1000, then one more. E.g. offTimeMs 1500 steps back
                    // past T - 500. Running past index 0 throws and leaves found false.
                    if (tLim > 1000) {
                        long xt = (tFilter[offIndex] - tLim) + 1000;
                        while (tFilter[offIndex] > xt)
                            offIndex--;
                        offIndex--;
                    }
                    offVolts = vFilter[offIndex];
                    offTime = new Date(tFilter[offIndex]);
                    // Any exception, such as an index running past the array or a missing key,
                    // leaves found false and gives "Failed DSP".
                    found = Double.isFinite(onVolts) && Double.isFinite(offVolts);
                } catch (Exception e) {
                    // leaves found false
                }
                if (found) {
                    return 1;
                }
                reason = "Failed DSP";
            } else {
                reason = "Not enough readings";
            }
        } else if (style == 2) {
            // No onSet check here, so even a buffer shorter than the window yields values; both
            // times are the current sample time.
            onVolts = peakVolts;
            offVolts = oppositeVolts;
            offTime = onTime = lastSampleTime;
            if (Double.isInfinite(oppositeVolts) && !Double.isInfinite(peakVolts)) {
                Log.w("MIN/MAX", "Infinite Min");
            }
            return 2;
        } else if (style == 3) {
            if (onSet) {
                boolean synced = false;
                if (haveGpsSync) {
                    try {
                        // Only logs gaps between neighbouring stamps larger than 900 ms; it
                        // changes nothing.
                        for (int k = 1; k < samples.length - 1; k++) {
                            long temp1 = samples[k].getLong("sampleTime");
                            long temp2 = samples[k - 1].getLong("sampleTime");
                            long diff = Math.abs(temp1 - temp2);
                            if (diff > (900))
                                Log.d("GPSTest", "Time Jump Found. " + samples[k].getLong("sampleTime") + ", " + samples[k - 1].getLong("sampleTime"));
                        }
                        // cycleStart is the last cycle boundary measured from mTime, e.g. mTime 0,
                        // cycle 1000 and lastTime 12345 give 12000. Integer division truncates
                        // toward zero, so a lastTime before mTime yields mTime itself, which the
                        // checks below move back.
                        long mTime = settings.cycleStartTime + settings.sampleCount;
                        int onMs = settings.onTimeMs;
                        int offMs = settings.offTimeMs;
                        long cycleMs = (long) (onMs + offMs);
                        //start of the latest cycle that does not exceed lastTime
                        long cycleStart = ((lastTime - mTime) / (cycleMs)) * (cycleMs) + mTime;
                        long targetTime;
                        int onIndex = 0;
                        int offIndex = 0;
                        boolean found = false;
                        // Here a cycle opens with the ON period (onTimeMs) followed by OFF
                        // (offTimeMs); the autoRange branch treats it as OFF first. Each value
                        // is the first sample at or after its target time, and the second search
                        // starts from the first hit, so its target must not be earlier.
                        if (!settings.autoRange) {
                            // If the ON reading point of this cycle is still ahead, the previous
                            // cycle is used, e.g. cycleStart 12000, onDelayMs 100 and lastTime
                            // 12050 give 11000.
                            if (cycleStart + settings.onDelayMs > lastTime) {
                                cycleStart -= cycleMs;
                            }
                            // OFF point not reached yet: pair the previous cycle's OFF (prevStart
                            // is where it began) with this cycle's ON, whose target prevStart +
                            // offTimeMs + onDelayMs equals cycleStart + onDelayMs.
                            if (cycleStart + onMs + settings.offDelayMs > lastTime) {
                                long prevStart = cycleStart - offMs;
                                targetTime = prevStart + settings.offDelayMs;
                                // Each search is a linear scan for the first stamp at or after the
                                // target; reaching the end means no such sample, and found stays
                                // false.
                                for (offIndex = 0; offIndex < samples.length && samples[offIndex].getLong("sampleTime") < targetTime; offIndex++) {
                                }
                                if (offIndex != samples.length) {
                                    offVolts = samples[offIndex].getDouble("volts");
                                    offTime = new Date(samples[offIndex].getLong("sampleTime"));
                                    targetTime = prevStart + settings.offTimeMs + settings.onDelayMs;
                                    for (onIndex = offIndex; onIndex < samples.length && samples[onIndex].getLong("sampleTime") < targetTime; onIndex++) {
                                    }
                                    if (onIndex != samples.length) {
                                        onVolts = samples[onIndex].getDouble("volts");
                                        onTime = new Date(samples[onIndex].getLong("sampleTime"));
                                        found = true;
                                    }
                                }
                            } else {
                                // Both points fall in this cycle, e.g. cycleStart 12000, ON 700
                                // and both delays 100 give an ON target of 12100 and an OFF target
                                // of 12800.
                                targetTime = cycleStart + settings.onDelayMs;
                                for (onIndex = 0; onIndex < samples.length && samples[onIndex].getLong("sampleTime") < targetTime; onIndex++) {
                                }
                                if (onIndex != samples.length) {
                                    onVolts = samples[onIndex].getDouble("volts");
                                    onTime = new Date(samples[onIndex].getLong("sampleTime"));
                                    targetTime = cycleStart + settings.onTimeMs + settings.offDelayMs;
                                    for (offIndex = onIndex; offIndex < samples.length && samples[offIndex].getLong("sampleTime") < targetTime; offIndex++) {
                                    }
                                    if (offIndex != samples.length) {
                                        offVolts = samples[offIndex].getDouble("volts");
                                        offTime = new Date(samples[offIndex].getLong("sampleTime"));
                                        found = true;
                                    }
                                }
                            }
                        } else {
                            // OFF-first layout: OFF is read offDelayMs after cycleStart and ON
                            // offTimeMs + onDelayMs after it. If the OFF point is still in the
                            // future, step back one whole cycle.
                            if (settings.offDelayMs + cycleStart > lastTime) {//OFF value not yet received
                                cycleStart -= cycleMs;
                                Log.d("GPSTest", "cycleStart moved back one OFF cycle. cycleStart = " + cycleStart);
                            }
                            // ON not reached yet: prevStart is the start of the preceding ON
                            // period, onTimeMs before cycleStart. Its OFF target prevStart +
                            // onTimeMs + offDelayMs equals cycleStart + offDelayMs.
                            if (settings.offTimeMs + cycleStart + settings.onDelayMs > lastTime) {//ON value not yet received
                                long prevStart = cycleStart - settings.onTimeMs;
                                Log.d("GPSTest", "cycleStart moved back one ON cycle. cycleStart = " + prevStart);
                                targetTime = settings.onDelayMs + prevStart;
                                Log.d("GPSTest", "target time for ON cycle = " + targetTime);
                                for (onIndex = 0; onIndex < samples.length && samples[onIndex].getLong("sampleTime") < targetTime; onIndex++) {
                                }
                                if (onIndex != samples.length) {
                                    onVolts = samples[onIndex].getDouble("volts");
                                    onTime = new Date(samples[onIndex].getLong("sampleTime"));
                                    targetTime = prevStart + settings.onTimeMs + settings.offDelayMs;
                                    Log.d("GPSTest", "target time for OFF cycle = " + targetTime);
                                    for (offIndex = onIndex; offIndex < samples.length && samples[offIndex].getLong("sampleTime") < targetTime; offIndex++) {
                                    }
                                    if (offIndex != samples.length) {
                                        offVolts = samples[offIndex].getDouble("volts");
                                        offTime = new Date(samples[offIndex].getLong("sampleTime"));
                                        found = true;
                                    }
                                }
                            } else { //Both ON and OFF values are in range for cycleStart
                                targetTime = settings.offDelayMs + cycleStart;
                                Log.d("GPSTest", "target time for OFF cycle = " + targetTime);
                                for (offIndex = 0; offIndex < samples.length && samples[offIndex].getLong("sampleTime") < targetTime; offIndex++) {
                                }
                                if (offIndex != samples.length) {
                                    offVolts = samples[offIndex].getDouble("volts");
                                    offTime = new Date(samples[offIndex].getLong("sampleTime"));
                                    targetTime = cycleStart + settings.offTimeMs + settings.onDelayMs;
                                    Log.d("GPSTest", "target time for ON cycle = " + targetTime);
                                    for (onIndex = offIndex; onIndex < samples.length && samples[onIndex].getLong("sampleTime") < targetTime; onIndex++) {
                                    }
                                    if (onIndex != samples.length) {
                                        onVolts = samples[onIndex].getDouble("volts");
                                        onTime = new Date(samples[onIndex].getLong("sampleTime"));
                                        found = true;
                                    }
                                }
                            }
                        }
                        // As shown, selectIndex returns its argument, so these reads give the same
                        // values the searches already stored.
                        if (found) {
                            onVolts = samples[selectIndex(samples, onIndex, true, usePlus)].getDouble("volts");
                            offVolts = samples[selectIndex(samples, offIndex, false, usePlus)].getDouble("volts");
                            synced = true;
                            StringBuilder dump = new StringBuilder();
                            // Logs all samples, newest first, when ON and OFF are within 0.3 V or
                            // OFF has the larger magnitude. Each stamp loses its first eight
                            // digits; a shorter stamp throws, which is caught after synced is
                            // already true, so 3 is still returned.
                            if (Math.abs(onVolts - offVolts) < .3 || Math.abs(onVolts) < Math.abs(offVolts)) {
                                dump.append("\n");
                                for (int k = samples.length - 1; k >= 0; k--) {
                                    dump.append(String.format("%1.3f/", Double.valueOf(samples[k].getDouble("volts"))));
                                    dump.append(String.valueOf(samples[k].getLong("sampleTime")).substring(8));
                                    dump.append(", ");
                                }
                                Log.d("GPSTest", "Error. On V,Time: " + onVolts + ", " + onTime.getTime() + "  Off V,Time:" + offVolts + ", " + offTime.getTime() + dump.toString());
                            }
                        } else {
                            Log.d("GPSTest", "NOSYNC because the impossible has happened. i == wave.length");
                        }
                    } catch (Exception e) {
                        // keeps the sync result reached so far
                    }
                } else {
                    Log.d("GPSTest", "NOSYNC because haveGPSSync = false");
                }
                if (synced) {
                    return 3;
                }
                reason = "Failed GPS Sync";
            } else {
                reason = "Not enough readings";
            }
        } else if (style == 5) {
            boolean found = false;
            try {
                //histogram of the samples, the most frequent value is the reading
                Log.w("Predom", "Predom Update complex reading");
                // 1001 bins around bin 500 for zero: negative values map below it and positive
                // values above it. E.g. range 1 (limit 0.4) puts -0.1 in bin 500 - 125 = 375 and
                // 0.2 in bin 750. An unlisted range gives a limit of 0, which skips every nonzero
                // value.
                int[] frequencies = new int[1001];
                double[] newAverages = new double[1001];
                int[] lastSeen = new int[1001];
                double maxLimit; //max absolute value for the range
                switch (settings.range) {
                    case 0:
                        maxLimit = 0.04;
                        break;
                    case 1:
                        maxLimit = 0.4;
                        break;
                    case 2:
                        maxLimit = 5.7;
                        break;
                    case 3:
                    case 8:
                        maxLimit = 40.0;
                        break;
                    case 4:
                    case 5:
                        maxLimit = 57.0;
                        break;
                    case 6:
                    case 9:
                        maxLimit = 400.0;
                        break;
                    case 7:
                        maxLimit = 570.0;
                        break;
                    case 10:
                        maxLimit = 4.0;
                        break;
                    default:
                        maxLimit = 0.0;
                        break;
                }
                for (int f = 0; f < 500; f++) {
                    frequencies[f] = 0;
                    newAverages[f] = 0;
                    lastSeen[f] = -1;
                }
                // Counts only samples inside the window computed above, starting at onstart.
                for (int x = onstart; x < samples.length; x++) {
                    double volt = samples[x].getDouble("volts");
                    if (Math.abs(volt) > maxLimit) continue;
                    try {
                        int bin = (int) Math.round(Math.abs(volt) / maxLimit * 500.0);
                        if (volt < 0) {
                            bin = 500 - bin;
                        } else {
                            bin += 500;
                        }
                        frequencies[bin]++;
                        newAverages[bin] += volt;
                        if (x > lastSeen[bin]) lastSeen[bin] = x;
                    } catch (Exception ex) {
                        Log.e(tag, "Exception: " + ex.getMessage());
                    }
                }
                int mostFreqVolt = 0;
                // Picks the bin with the highest count; on a tie the bin whose latest sample is
                // newer wins. The reading is the mean of the raw values in that bin, not the bin
                // centre.
                for (int b = 1; b < 1001; b++) {
                    if (frequencies[b] > frequencies[mostFreqVolt] || (frequencies[b] == frequencies[mostFreqVolt] && lastSeen[b] > lastSeen[mostFreqVolt])) {
                        mostFreqVolt = b;
                    }
                }
                // Every value was over the limit, so no bin was filled and the reading is
                // infinite.
                if (frequencies[mostFreqVolt] == 0) {
                    onVolts = Double.POSITIVE_INFINITY;
                } else {
                    onVolts = newAverages[mostFreqVolt] / frequencies[mostFreqVolt];//mean
                }
                // This style has no OFF value; createReading skips the secondary value and end
                // time for style 5.
                offVolts = Double.POSITIVE_INFINITY;

                Log.d("ValueTest", "Problem! Predom style " + offVolts);
                offTime = onTime = lastSampleTime;
                found = true;
            } catch (Exception e) {
                // leaves found false
            }
            if (found) {
                return 5;
            }
            reason = "Failed Predom";
        } else {
            reason = "Not in an OnOff mode";
        }
        markCycleFailed(volts, reason);
        return -1;
    }

    public final MeasurementResult createReading(double volts, boolean switchA, boolean switchB) {
        MeasurementResult result = null;
        // Buffers the sample unless suppressed or a waveform capture is complete, then counts the
        // call. Outside waveform mode, each reportInterval-th call, or any suppressed call, builds
        // a result: modes 1, 2, 3 and 5 take values from computeOnOff, and other modes report
        // adjustVolts(volts). The result is null when no reading is due and no task was started,
        // and it is always null in waveform mode.
        try {
            // Read once, so the buffering and calcType decisions agree within this call.
            boolean pendingPulse = suppressed;
            if (lastSampleTime != null && !(waveformMode && waveformDone) && !pendingPulse) {
                addSample(volts);
            }
            callCount += 1;

            counter += 1;
            if (!waveformMode) {
                if (pendingPulse || (callCount % reportInterval) == 0) {
                    result = new MeasurementResult();
                    int calcType;
                    if (!pendingPulse)
                        calcType =
                                (settings.meterMode == 1
                                        || settings.meterMode == 2
                                        || settings.meterMode == 3
                                        || settings.meterMode == 5)
                                        ? 1 : 0;
                    else
                        calcType = 0;

                    if (calcType != 0) {
                        // A failed style still fills onVolts, offVolts and the times through
                        // markCycleFailed, with style -1.
                        result.style = computeOnOff(volts);
                        result.measuredValue = onVolts;
                        result.started = true;
                        // If onTime is still null, getTime throws and the catch returns the result
                        // filled so far.
                        result.startTime = onTime.getTime();

                        if (result.style != 5) {
                            result.secondaryValue = offVolts;
                            result.started = true;
                            result.done = true;
                            result.endTime = offTime.getTime();
                        }
                    } else {
                        result.measuredValue = adjustVolts(volts);
                        result.started = true;
                        result.startTime = lastSampleTime.getTime();
                    }
                }
                boolean switchAStarted = false;
                // Each task starts at most once, after 30 calls and only while its switch is on;
                // nothing shown clears the flags again.
                if (switchA && callCount >= 30 && !threadOneStarted) {
                    threadOneStarted = true;
                    new Thread(TaskRunner.clearThreadOneTask).start();
                    switchAStarted = true;
                }
                boolean switchBStarted = false;
                if (switchB && callCount >= 30 && !threadTwoStarted) {
                    threadTwoStarted = true;
                    new Thread(TaskRunner.clearThreadTwoTask).start();
                    switchBStarted = true;
                }
                // The task started for switchA is reported through cancelled and the one for
                // switchB through failed.
                if (switchAStarted || switchBStarted) {
                    if (result == null) result = new MeasurementResult();
                    result.cancelled = switchAStarted;
                    result.failed = switchBStarted;
                }
            }
        } catch (Exception ex) {
            // errors return the reading built so far
        }

        return result;
    }

    /**
     * Returns volts unchanged here; used for plain, non-ON/OFF readings.
     */
    public double adjustVolts(double volts) {
        return volts;
    }

    /**
     * Empties the shared buffer under lock; parseVoltsTime calls it after a long gap in modes 3
     * and 4.
     */
    public static void clearRawData() {
        synchronized (lock) {
            rawData.clear();
        }
    }

    /**
     * Creates the single instance on first call, and the static helpers such as parseBytes use it.
     */
    public static OnOffGpsSync getInstance() {
        if (instance == null)
            instance = new OnOffGpsSync();
        return instance;
    }

    /**
     * Wraps the bytes in a BlockBuffer for parseRecords; it returns null for null data, when
     * sentenceTypes is unset, or when parsing throws.
     */
    public static ArrayList parseBytes(byte[] data) {
        if (data != null && getInstance().sentenceTypes != null) {
            try {
                return getInstance().parseRecords(new BlockBuffer(data));
            } catch (Exception e) {
                return null;
            }
        } else
            return null;
    }

    /**
     * The failed cycle reports the current volts as ON, a large finite OFF value, and
     * lastSampleTime for both times.
     */
    public final void markCycleFailed(double volts, String reason) {
        onVolts = volts;
        offVolts = 1.4e23;
        offTime = onTime = lastSampleTime;
        Log.w("ALG-ONOFF", "cycle sample failed " + reason);
    }

    /**
     * Reads degrees followed by minutes: two degree digits for latitude, three for longitude. E.g.
     * "4807.038" gives 48 + 7.038 / 60 = 48.1173, and "01131.000" gives 11 + 31 / 60 = 11.5167.
     * Without a dot, substring(0, -1) throws, leadPart stays null and the whole string is parsed
     * as decimal degrees; any other failure returns 0.
     */
    public final double parseCoordinate(String coord, boolean isLongCoord) {
        if (coord == null)
            return 0;
        double result = 0;
        String leadPart = null;
        String fractionPart = null;
        int decimalPos = coord.indexOf(".");
        try { leadPart = coord.substring(0, decimalPos); } catch (Exception e) {}
        try { fractionPart = coord.substring(decimalPos + 1); } catch (Exception e) {}
        try {
            if (leadPart == null || fractionPart == null)
                result = Double.parseDouble(coord);
            else {
                int degScale = isLongCoord ? 3 : 2;
                double minutes = Double.parseDouble(leadPart.substring(degScale, degScale + 2) + "." + fractionPart) / 60;
                double degrees = Double.parseDouble(leadPart.substring(0, degScale));
                result = degrees + minutes;
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Only an exact "S" or "W" makes the value negative; anything else, including lowercase
     * letters, counts as north or east.
     */
    public final void setPosition(String latitude, String hemiNs, String longitude, String hemiEw) {
        if (hemiNs == null || hemiNs.trim().isEmpty() || !hemiNs.equals("S"))
            hemiNs = "N";
        if (hemiEw == null || hemiEw.trim().isEmpty() || !hemiEw.equals("W"))
            hemiEw = "E";
        double gpsLatitude = parseCoordinate(latitude, false);
        double gpsLongitude = parseCoordinate(longitude, true);
        double latSign = hemiNs.equals("S") ? -1 : 1;
        dilution.latitude = latSign * gpsLatitude;
        double lonSign = hemiEw.equals("W") ? -1 : 1;
        dilution.longitude = lonSign * gpsLongitude;
    }

    /**
     * Positions passed to createRecord are relative to the current remainder, not to data.lockOrText.
     */
    public final ArrayList parseRecords(BlockBuffer data) {
        // Finds the delimiter, checks which known type starts exactly there, and ends that record
        // at the earliest later start of any type, searching from after the matched prefix. The
        // remainder is then cut at that end. E.g. assuming delimiter "$" and types "$A" and "$B",
        // "$A,1$B,2" gives records "$A,1" and "$B,2". When no type matches, the end stays at the
        // full length and the rest is dropped.
        ArrayList result = new ArrayList();
        String remainder = (String) data.lockOrText;
        for (;;) {
            int recordStartPos = remainder.indexOf(delimiter);
            if (recordStartPos == -1)
                break;
            int positiveBreakPos = remainder.length();
            String lineType = null;
            for (String searchType : sentenceTypes) {
                if (remainder.substring(recordStartPos).startsWith(searchType)) {
                    lineType = searchType;
                    int lineValuePos = recordStartPos + lineType.length();
                    // the record ends where the next known record starts
                    for (String testType : sentenceTypes) {
                        int pos = remainder.indexOf(testType, lineValuePos);
                        if (pos != -1 && pos < positiveBreakPos)
                            positiveBreakPos = pos;
                    }
                    break;
                }
            }
            if (lineType != null) {
                Result r = createRecord(data, lineType, recordStartPos, positiveBreakPos);
                result.add(r);
            }
            remainder = remainder.substring(positiveBreakPos);
        }
        return result;
    }

    /**
     * Returns null here, so each matched record adds a null entry to the list from parseRecords.
     */
    public Result createRecord(BlockBuffer data, String recordType, int recordStartPos, int positiveBreakPos) {
        return null;
    }

    /**
     * Removes only "\r\n" pairs; a lone "\r" or "\n" stays. At most one leading comma is dropped.
     */
    public final String cleanLine(String line) {
        String l = line.replaceAll("\r\n", "");
        if (l.startsWith(","))
            l = l.substring(1);
        return l;
    }

    /**
     * Walks back from index i while the values keep moving in the given direction,
     * stepping over up to two equal values.
     */
    public final int findExtremum(JSONObject[] wave, int i, boolean pulseDirectionUp, boolean negV) {
        // down holds when the values should rise going back (up with positive values, or down with
        // negative ones). Each step to an older sample must continue that trend; a flat step may
        // be passed over for up to two equal samples if the trend resumes. E.g. volts 1.0, 0.8,
        // 0.8, 0.5 at indexes 5 to 8 with i = 8 and down true: 7 continues, 6 is flat, 5 resumes,
        // so 5 is returned.
        boolean down = ((pulseDirectionUp && !negV) || (!pulseDirectionUp && negV));
        for (int c = i - 1; c > -1; c--) {
            try {
                double next = wave[c + 1].getDouble("volts");
                double current = wave[c].getDouble("volts");
                if (!(down ? current > next : current < next)) {
                    if (current != next) {
                        return i;
                    }
                    int skip = c - 1;
                    double previous = wave[skip].getDouble("volts");
                    if (!(down ? previous > current : previous < current)) {
                        if (previous != current) {
                            return i;
                        }
                        skip = c - 2;
                        double beforePrevious = wave[skip].getDouble("volts");
                        if (!(down ? beforePrevious > previous : beforePrevious < previous)) {
                            return i;
                        }
                    }
                    c = skip;
                }
                i = c;
            } catch (Exception e) {
                // index out of range or missing value, keep the last index
            }
        }
        return i;
    }

    /**
     * Returns the index unchanged here, so style 3 keeps the samples its searches found.
     */
    public int selectIndex(JSONObject[] values, int i, boolean up, boolean b) {
        return i;
    }

}
