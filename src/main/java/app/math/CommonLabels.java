/*
 * Shared label strings looked up from app resources once, at class load. They follow the locale
 * active at that moment.
 */
package app.math;

import com.pelsavik.android.mcmlibs.general.MyApplication;
import com.mcmiller.sitesurvey.R;

public abstract class CommonLabels
{

    /**
     * "GPS_Internal" matches the provider name that LocationUpdateTask sets on its fixes.
     */
    public static final String sourceNames[] = {
        "Unknown", "GPS_Internal", "GPS_iBTVM", "GPS_VoltTab"
    };
    public static final String okLabel = MyApplication.getResString(R.string.ok);
    public static final String cancelLabel = MyApplication.getResString(R.string.cancel);

    public static final String positive;
    public static final String negative;

    static
    {
        positive = MyApplication.getResString(R.string.yes);
        negative = MyApplication.getResString(R.string.no);
    }

}
