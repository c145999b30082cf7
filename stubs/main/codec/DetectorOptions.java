// STAND-IN: replaces the Play services Vision barcode detector options, which are not on the class path.
package codec;

/**
 * Options for a DetectorHandle. formats is a bit set of code formats; 256 is QR code.
 */
public final class DetectorOptions {
    public int formats;
}
