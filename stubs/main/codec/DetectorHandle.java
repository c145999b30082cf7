// STAND-IN: replaces the Play services Vision native barcode detector, which is not on the class
// path. It hands each frame to ZXing's QR code reader (com.google.zxing:core).
package codec;

import android.content.Context;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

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
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false)))).getText();
        } catch (Exception e) {
            return null;
        }
    }
}
