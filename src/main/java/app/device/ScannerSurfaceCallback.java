package app.device;

import android.view.SurfaceHolder;

import com.pelsavik.android.mcmlibs.BarcodeScanner;

/**
 * Responds to surface lifecycle events of the barcode scanner's camera
 * preview, starting or stopping the underlying detector as needed.
 */
public final class ScannerSurfaceCallback implements SurfaceHolder.Callback {
    public final BarcodeScanner scanner;

    public ScannerSurfaceCallback(BarcodeScanner barcodeScanner) {
        this.scanner = barcodeScanner;
    }

    /**
     * Size or format changes need no action, so the detector keeps running.
     */
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public final void surfaceCreated(SurfaceHolder holder) {
        try {
            // The detector starts only once the preview surface exists. Any failure to start ends
            // the scanner with a false result.
            scanner.cameraFeed.start(scanner.surfaceView.getHolder());
        } catch (Exception e) {
            e.printStackTrace();
            scanner.finishWithResult(false, "Error on permission check");
        }
    }

    public final void surfaceDestroyed(SurfaceHolder holder) {
        scanner.cameraFeed.stop();
    }
}
