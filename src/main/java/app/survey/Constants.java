package app.survey;

import app.math.MeterSettings;

/**
 * Constants used by the Survey package.
 */
public abstract class Constants {
    public static final String[] modeNames;

    static {
        // This shares the MeterSettings.modesShort array itself, so changes show in both.
        modeNames = MeterSettings.modesShort;
    }
}
