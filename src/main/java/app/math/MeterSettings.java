/*
 * Meter configuration and number formatting. It holds label tables for ranges and modes,
 * per-instance timing and range settings with defaults, and static helpers. The helpers format a
 * reading for a range index, spot marker values and map a range name to its index. Very large
 * readings act as markers: at least 1.4e23 shows NOSYNC, at least 1.1e23 shows OVER, and at least
 * 1e22 shows blank. The constructor anchors cycleStartTime to local midnight plus a stored offset.
 */
package app.math;

import android.util.Log;

import com.pelsavik.android.mcmlibs.general.MyApplication;
import com.mcmiller.sitesurvey.R;

import java.util.Calendar;

public final class MeterSettings
{
    /**
     * Same entries as rangeNames minus the final 4 VAC one; indices must stay aligned with
     * rangeNames.
     */
    public static final String rangeNamesShort[] = {
        "40 mVDC 10 MOhm", "400 mVDC 10 MOhm", "5.7 VDC 400 MOhm", "40 VDC 75 MOhm", "57 VDC 75 MOhm", "57 VDC 400 MOhm", "400 VDC 75 MOhm", "570 VDC 75 MOhm", "40 VAC, 75 MOhm", "400 VAC, 75 MOhm"
    };
    /**
     * Indices 0 to 10 here are the range numbers that formatValue switches on and rangeIndexOf
     * returns.
     */
    public static final String rangeNames[] = {
        "40 mVDC 10 MOhm", "400 mVDC 10 MOhm", "5.7 VDC 400 MOhm", "40 VDC 75 MOhm", "57 VDC 75 MOhm", "57 VDC 400 MOhm", "400 VDC 75 MOhm", "570 VDC 75 MOhm", "40 VAC, 75 MOhm", "400 VAC, 75 MOhm", 
        "4 VAC, 75 MOhm"
    };
    /**
     * meterModes and readModes agree for the first four entries and differ after that. A mode
     * index must be read against the table it was chosen from.
     */
    public static final String meterModes[] = {
        MyApplication.getResString(R.string.single_read), MyApplication.getResString(R.string.on_off_dsp), MyApplication.getResString(R.string.on_off_min_max), MyApplication.getResString(R.string.on_off_gps), MyApplication.getResString(R.string.single_gps), MyApplication.getResString(R.string.predominant)
    };
    public static final String readModes[] = {
        MyApplication.getResString(R.string.single_read), MyApplication.getResString(R.string.on_off_dsp), MyApplication.getResString(R.string.on_off_min_max), MyApplication.getResString(R.string.on_off_gps), MyApplication.getResString(R.string.current_readMode), MyApplication.getResString(R.string.dcvg), MyApplication.getResString(R.string.dcvg_gps), MyApplication.getResString(R.string.single_gps), MyApplication.getResString(R.string.predominant)
    };
    /**
     * Assigned in the static block at the end of the class.
     */
    public static final String modesShort[];
    public boolean autoRange;
    public int range;
    public int offDelayMs;
    public int onDelayMs;
    public int onTimeMs;
    public int offTimeMs;
    public int sampleCount;
    public int meterMode;
    public long cycleStartTime;
    public int intervalMs;
    public int rangeType;

    public MeterSettings()
    {
        // Index 2 into rangeNames, the same fallback that rangeIndexOf returns.
        range = 2;
        meterMode = 0;
        // The on and off times, 700 and 300 ms, add up to 1000 ms, the same as the default
        // intervalMs.
        onTimeMs = 700;
        offTimeMs = 300;
        onDelayMs = 150;
        offDelayMs = 150;
        autoRange = true;
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Local midnight today, in epoch milliseconds. Example: with a stored offset of 3600000,
        // cycleStartTime lands one hour after midnight.
        long timeInMillis = calendar.getTime().getTime();
        int i = app.prefs.PrefStore.PREFS_MODE;
        long storedOffset = 0L;
        try
        {
            // Reads the offset straight from the "prefstorage" preferences file in private mode.
            // On failure, the offset stays 0 and the cycle starts at midnight.
            storedOffset = MyApplication.getAppContext().getSharedPreferences("prefstorage", 0).getLong("pref1302", 0L);
        }
        catch (Exception exception)
        {
            Log.e("l", new StringBuilder("EXCEPTION: GP - ").append(exception.getMessage()).append(" k=").append("pref1302").toString());
        }
        cycleStartTime = timeInMillis + storedOffset;
        sampleCount = 0;
        intervalMs = 1000;
    }

    public static String formatReading(double d, int i)
    {
        // Keeps about five significant digits: decimals are 5 minus the integer digit count,
        // ceil(log10|d|), clamped to 0..i. Example: 12.3 with i=2 has 2 digits, so j is 3,
        // min(2,3) is 2, and it shows 12.30. Example: 1234.5 with i=3 has 4 digits and shows
        // 1234.5. For zero, j is 5-i, so 0 with i=3 gives 0.00. String.format uses the default
        // locale, so the decimal separator follows it.
        int j = 5 - (d == 0.0D ? i : (int)Math.ceil(Math.log10(Math.abs(d))));
        return String.format("%." + String.format("%d", new Object[] {
            Integer.valueOf(Math.min(i, Math.max(j, 0)))
        }) + "f", new Object[] {
            Double.valueOf(d)
        });
    }

    public static String formatValue(double d, int i, boolean milli)
    {
        // The checks run from the largest marker down. 1.5e23 would also pass the OVER test, so
        // NOSYNC has to be tested first.
        if (d >= 1.4E23D)
            return "NOSYNC";
        if (d >= 1.1E23D)
            return "OVER";
        boolean blank;
        if (d >= 1E+022D)
        {
            blank = true;
        } else
        {
            blank = false;
        }
        if (blank)
            return "";
        String s;
        // Ranges 8 to 10 are the VAC entries of rangeNames; negative readings there show as 0.
        if ((i == 8 || i == 9 || i == 10) && d < 0.0D)
        {
            d = 0.0D;
        }
        // Ranges 0 and 1 are the mV entries. Example: 0.0123 becomes 12.3 and is shown as 12.30.
        // With milli set every range is scaled this way and shown with fewer decimals.
        if (i == 0 || i == 1 || milli)
        {
            d *= 1000D;
        }
        // Decimals cap per range. Example: range 3 with 12.3456 and milli off gives
        // formatReading(12.3456, 3), which is 12.346. With milli on, the value becomes 12345.6 and
        // shows 12346. A range outside 0 to 10 gives an empty string.
        switch (i)
        {
        case 0:
        case 1:
            s = formatReading(d, 2);
            break;

        case 2:
        case 10:
            if (milli)
            {
                s = formatReading(d, 1);
            } else
            {
                s = formatReading(d, 3);
            }
            break;

        case 3:
        case 4:
        case 5:
        case 8:
            if (milli)
            {
                s = formatReading(d, 0);
            } else
            {
                s = formatReading(d, 3);
            }
            break;

        case 6:
        case 7:
        case 9:
            if (milli)
            {
                s = formatReading(d, 0);
            } else
            {
                s = formatReading(d, 2);
            }
            break;

        default:
            s = "";
            break;
        }
        return s;
    }

    public static boolean isOverRange(double d)
    {
        // The test is strict. A value of exactly 1e22, which formatValue blanks, is not counted;
        // the OVER and NOSYNC markers are.
        boolean over;
        if (d > 1E+022D)
        {
            over = true;
        } else
        {
            over = false;
        }
        return over;
    }

    /**
     * Exact, case-sensitive match against rangeNames; null or no match gives 2, the constructor's
     * default range.
     */
    public static int rangeIndexOf(String s)
    {
        if (s != null)
        {
            // Loops over all 11 entries of rangeNames. rangeNamesShort shares the first ten names,
            // so its labels map to the same indices.
            for (int i = 0; i < 11; i++)
            {
                if (s.equals(rangeNames[i]))
                {
                    return i;
                }
            }

        }
        return 2;
    }

    /**
     * Runs after the array initializers above, at class load.
     */
    static 
    {
        // modesShort has four entries: the first three of meterModes plus predominant, which is
        // index 5 in meterModes. Its indices line up with meterModes only up to 2.
        modesShort = new String[] {
            MyApplication.getResString(R.string.single_read), MyApplication.getResString(R.string.on_off_dsp), MyApplication.getResString(R.string.on_off_min_max), MyApplication.getResString(R.string.predominant)
        };
    }
}
