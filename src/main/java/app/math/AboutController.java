/*
 * Gathers the licence details shown on an about screen and passes them to an information screen.
 * It also has a dotted-version comparison and helpers for bit flags and the expiry date. The
 * caller must set activity, parentActivity and the licence fields before calling showInformation.
 */
package app.math;

import android.content.Intent;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.pelsavik.android.mcmlibs.InformationActivity;

public final class AboutController
{

    public String computerKey;
    public String expiryDate;
    public String activationKey;
    public AppCompatActivity parentActivity;
    public AppCompatActivity activity;

    /**
     * Compares numeric parts left to right. It returns 2 when the first string is higher in its
     * first or second part, 1 when it is higher in a later part, and -1 when it is lower. If all
     * shared parts match, the longer string wins. Examples: "2.1" vs "1.9" gives 2, "1.2.5" vs
     * "1.2.3" gives 1, and "1.2" vs "1.2.0" gives -1. A non-numeric part or a null argument is
     * caught, logged, and gives 0.
     */
    public static int compareVersions(String s, String s1)
    {
        try
        {
            String as[] = s.split("\\.");
            String as1[] = s1.split("\\.");
            int l = Math.min(as.length, as1.length);
            for (int k = 0; k < l; k++)
            {
                int i1 = Integer.parseInt(as[k]);
                int j1 = Integer.parseInt(as1[k]);
                if (i1 > j1)
                {
                    if (k <= 1)
                    {
                        return 2;
                    } else
                    {
                        return 1;
                    }
                }
                if (i1 < j1)
                {
                    return -1;
                }
            }

            return Integer.compare(as.length, as1.length);
        }
        catch (Exception exception)
        {
            Log.d("p", "CVI ERROR - " + exception.getMessage());
        }
        return 0;
    }

    public final int getFlags()
    {
        return app.prefs.PrefStore.getInt("pref1114");
    }

    /**
     * Sets or clears bit mask i in the flags read from pref1114, and writes only when the bit
     * actually changes. Example: flags 0b0101 with i 0b0010 and flag true writes 0b0111. The read
     * goes through PrefStore and the write through NoticeFlags.
     */
    public final void setFlag(int i, boolean flag)
    {
        int j = getFlags();
        int k;
        if (flag && (j & i) == 0)
        {
            k = i | j;
        } else
        {
            // Only clear when asked to and the bit is actually set
            if (flag || (j & i) == 0)
            {
                return;
            }
            k = j & ~i;
        }
        app.device.NoticeFlags.setFlags(k);
    }

    /**
     * The intent is built from activity but started from parentActivity with request code 200, so
     * that activity gets the result. Any exception is caught, and then nothing is shown.
     */
    public final void showInformation(String s, String s1)
    {
        try
        {
            Log.d("p", "ShowInformationActivity ");
            Intent intent = new Intent(activity, InformationActivity.class);
            intent.putExtra("Product", s);
            intent.putExtra("Version", s1);
            intent.putExtra("ExpiryDate", expiryDate);
            intent.putExtra("ActivationKey", activationKey);
            intent.putExtra("ComputerKey", computerKey);
            parentActivity.startActivityForResult(intent, 200);
        }
        catch (Exception exception) { }
    }

    /**
     * Stores today's date moved by i days, in ISO form such as 2000-01-31. A negative i moves it
     * back.
     */
    public final void updateExpiry(int i)
    {
        java.time.LocalDate q = java.time.LocalDate.now();
        if (i != 0)
        {
            q = q.plusDays(i);
        }
        expiryDate = q.toString();
    }
}
