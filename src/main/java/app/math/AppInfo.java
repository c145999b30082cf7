package app.math;

import com.pelsavik.android.mcmlibs.general.MyApplication;
import com.mcmiller.sitesurvey.R;

import java.util.Calendar;

public abstract class AppInfo
{

    /**
     * productKeys and productNames are parallel arrays; one index names one product.
     */
    public static final String[] productKeys = {
        "MCMTestSiteSvy", "pipelinesurvey", "vmlite", "MCMDigInspector"
    };
    public static final String[] productNames = {
        "Site Survey", "Pipeline Survey", "VM Lite", "Dig Inspector"
    };
    public static final String copyright = MyApplication.getAppResources().getString(R.string.copyright, new Object[] {
        Integer.valueOf(Calendar.getInstance().get(1))
    });

}
