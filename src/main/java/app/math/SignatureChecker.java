/*
 * Holds the X.500 subject of the standard Android debug signing certificate, ready for comparison,
 * and a mode that starts at 0.
 */
package app.math;

import android.content.Context;

import javax.security.auth.x500.X500Principal;

public final class SignatureChecker
{

    public static final X500Principal debugPrincipal = new X500Principal("CN=Android Debug,O=Android,C=US");
    public int mode;

    public SignatureChecker(Context context)
    {
        mode = 0;
    }
}
