// STAND-IN: replaces the Play services Vision native barcode detector, which is not on the class
// path. No decoder is available here, so detect() finds nothing until a decoder is plugged in.
package codec;

import android.content.Context;

/**
 * Decodes the codes named by options.formats from one camera frame.
 */
public class DetectorHandle {
    public final Context context;
    public final DetectorOptions options;

    public DetectorHandle(Context context, DetectorOptions options) {
        this.context = context;
        this.options = options;
    }

    /**
     * Returns the text of the code found in an NV21 frame of width x height, or null if none.
     */
    public String detect(byte[] nv21, int width, int height) {
        return null;
    }
}
