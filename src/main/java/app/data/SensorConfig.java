/*
 * Holds calibration values and alarm thresholds for one sensor prompt. The shunt multiplier and
 * the electrode offset each have an "orig" counterpart in which 0 means unset; the setters keep
 * each pair consistent, and the getEffective methods return the orig value when it is set and the
 * current value otherwise. The object is filled from JSON here or from cursor columns through
 * Prompt, copied field by field with copyFrom, and compared on a subset of fields with
 * isEquivalentTo.
 */
package app.data;

import android.util.Log;

import java.util.Objects;

import org.json.JSONObject;

public final class SensorConfig {
    public boolean dirty;
    public boolean displayMillis = true;
    public int style = 0;
    public int source = 0;
    public int voltageRange = 2;
    public double shuntMultiplier = 1000.0;
    public double origMultiplier = 0.0;
    public double shuntAmps = 1.0;
    public double shuntVolts = 0.001;
    public double electrodeOffset;
    public double origOffset = 0.0;
    /**
     * Boxed thresholds stay null when no value was supplied, which lets isEquivalentTo tell an
     * absent threshold apart from 0.
     */
    public Double flagMax = null;
    public Double flagMin = null;
    public int flagPct = -1;
    public Double flagMaxOff = null;
    public Double flagMinOff = null;
    public int flagPctOff = -1;
    public Double flagMaxDiff = null;
    public Double flagMinDiff = null;
    public String helpText = null;
    public boolean dotMandated;
    public boolean normallyNeg;
    public boolean calculated;
    public int configId;
    public String appId;
    public int promptId;

    /**
     * Example: with origOffset 0.05, setElectrodeOffset(0.05) clears origOffset to 0, and
     * getEffectiveOffset then returns 0.05 from electrodeOffset.
     */
    public final void setElectrodeOffset(double offset) {
        electrodeOffset = offset;
        if (offset == origOffset) {
            origOffset = 0.0;
        }
    }

    /**
     * Writes only while the original is unset: from 0, set(2.0) stores 2.0, and a later set(3.0)
     * is ignored until setShuntMultiplier clears the original.
     */
    public final void setOrigMultiplier(double multiplier) {
        if (origMultiplier == 0.0) {
            origMultiplier = multiplier;
        }
    }

    /**
     * Example: shunt 1000 with orig 2000 gives an effective 2000; setShuntMultiplier(2000) clears
     * orig, and the effective value stays 2000, now from shuntMultiplier.
     */
    public final void setShuntMultiplier(double multiplier) {
        shuntMultiplier = multiplier;
        if (multiplier == origMultiplier) {
            origMultiplier = 0.0;
        }
    }

    public final void setOrigOffset(double offset) {
        if (origOffset == 0.0) {
            origOffset = offset;
        }
    }

    /**
     * Because 0 marks unset, an original offset of exactly 0 behaves the same as having no
     * original.
     */
    public final double getEffectiveOffset() {
        return origOffset == 0.0 ? electrodeOffset : origOffset;
    }

    public final double getEffectiveMultiplier() {
        return origMultiplier == 0.0 ? shuntMultiplier : origMultiplier;
    }

    public final boolean isStyleOneOrTwo() {
        int style = this.style;
        return style == 1 || style == 2;
    }

    public SensorConfig() {
    }

    /**
     * Missing keys leave the field initialisers in place, for example voltageRange 2 and
     * shuntMultiplier 1000. The orig fields and the max and diff thresholds are not read here, so
     * the effective values come from shuntMultiplier and electrodeOffset.
     */
    public SensorConfig(JSONObject json) {
        try {
            configId = json.getInt("id");
        } catch (Exception e) {
            Log.d("Config()", "Error getting id");
        }
        try {
            promptId = json.getInt("prompt_id");
        } catch (Exception e) {
            Log.d("Config()", "Error getting prompt_id");
        }
        try {
            appId = json.getString("appid");
        } catch (Exception e) {
            Log.d("Config()", "Error getting appid");
        }
        try {
            normallyNeg = json.getBoolean("normallyneg");
        } catch (Exception e) {
            Log.d("Config()", "Error getting normallyneg");
        }
        try {
            displayMillis = json.getBoolean("dispmillis");
        } catch (Exception e) {
            Log.d("Config()", "Error getting dispmillis");
        }
        try {
            dotMandated = json.getBoolean("dotmandated");
        } catch (Exception e) {
            Log.d("Config()", "Error getting dotmandated");
        }
        try {
            source = json.getInt("source");
        } catch (Exception e) {
            Log.d("Config()", "Error getting source");
        }
        try {
            style = json.getInt("style");
        } catch (Exception e) {
            Log.d("Config()", "Error getting style");
        }
        try {
            calculated = json.getBoolean("calculated");
        } catch (Exception e) {
            Log.d("Config()", "Error getting calculated");
        }
        try {
            shuntMultiplier = json.getDouble("shuntMultiplier");
        } catch (Exception e) {
            Log.d("Config()", "Error getting shuntMultiplier");
        }
        try {
            shuntAmps = json.getDouble("shuntamps");
        } catch (Exception e) {
            Log.d("Config()", "Error getting shuntamps");
        }
        try {
            shuntVolts = json.getDouble("shuntvolts");
        } catch (Exception e) {
            Log.d("Config()", "Error getting shuntvolts");
        }
        try {
            electrodeOffset = json.getDouble("electrodeOffset");
        } catch (Exception e) {
            Log.d("Config()", "Error getting electrodeOffset");
        }
        try {
            voltageRange = json.getInt("voltagerange");
        } catch (Exception e) {
            Log.d("Config()", "Error getting voltagerange");
        }
        try {
            flagMin = json.getDouble("flagMin");
        } catch (Exception e) {
            Log.d("Config()", "Error getting flagMin");
        }
        try {
            flagPct = json.getInt("flagPct");
        } catch (Exception e) {
            Log.d("Config()", "Error getting flagPct");
        }
        try {
            flagMinOff = json.getDouble("flagMinOff");
        } catch (Exception e) {
            Log.d("Config()", "Error getting flagMinOff");
        }
        try {
            flagPctOff = json.getInt("flagPctOff");
        } catch (Exception e) {
            Log.d("Config()", "Error getting flagPctOff");
        }
        try {
            helpText = json.getString("helpText");
        } catch (Exception e) {
            Log.d("Config()", "Error getting helpText");
        }
    }

    /**
     * Boxed Double and String fields are copied by reference; both types are immutable, so the two
     * configs share no state that can change.
     */
    public final void copyFrom(SensorConfig other) {
        configId = other.configId;
        promptId = other.promptId;
        appId = other.appId;
        dotMandated = other.dotMandated;
        normallyNeg = other.normallyNeg;
        displayMillis = other.displayMillis;
        calculated = other.calculated;
        style = other.style;
        source = other.source;
        voltageRange = other.voltageRange;
        shuntMultiplier = other.shuntMultiplier;
        origMultiplier = other.origMultiplier;
        shuntAmps = other.shuntAmps;
        shuntVolts = other.shuntVolts;
        electrodeOffset = other.electrodeOffset;
        origOffset = other.origOffset;
        flagMax = other.flagMax;
        flagMin = other.flagMin;
        flagPct = other.flagPct;
        flagMaxOff = other.flagMaxOff;
        flagMinOff = other.flagMinOff;
        flagPctOff = other.flagPctOff;
        flagMaxDiff = other.flagMaxDiff;
        flagMinDiff = other.flagMinDiff;
        helpText = other.helpText;
        dirty = other.dirty;
    }

    /**
     * Leaves out configId, promptId, appId, dirty, both orig fields, the max thresholds and the
     * diff thresholds. Objects.equals treats two null thresholds or help texts as equal.
     */
    public final boolean isEquivalentTo(SensorConfig other) {
        return dotMandated == other.dotMandated && normallyNeg == other.normallyNeg && displayMillis == other.displayMillis &&
                calculated == other.calculated && style == other.style && source == other.source && voltageRange == other.voltageRange &&
                shuntMultiplier == other.shuntMultiplier && shuntAmps == other.shuntAmps && shuntVolts == other.shuntVolts &&
                electrodeOffset == other.electrodeOffset &&
                Objects.equals(flagMin, other.flagMin) && flagPct == other.flagPct &&
                Objects.equals(flagMinOff, other.flagMinOff) && flagPctOff == other.flagPctOff &&
                Objects.equals(helpText, other.helpText);
    }
}
