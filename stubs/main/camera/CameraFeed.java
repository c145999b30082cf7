// STAND-IN: replaces the Play services Vision CameraSource, which is not on the class path. It shows
// the back camera's preview on the given surface and feeds its frames to scannerCallback.
package camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

@SuppressWarnings("deprecation")
public final class CameraFeed {
    public Context context;
    public int previewWidth;
    public int previewHeight;
    public boolean useFlash;
    public FrameProcessor scannerCallback;
    public final Object lock = new Object();
    public Camera camera;

    /**
     * Opens the camera and starts the preview on holder. Throws if no camera can be opened.
     */
    public final void start(SurfaceHolder holder) throws IOException {
        synchronized (lock) {
            if (camera != null)
                return;
            camera = Camera.open();
            if (camera == null)
                throw new IOException("No camera");
            Camera.Parameters params = camera.getParameters();
            // The supported preview size closest to the requested one.
            Camera.Size best = null;
            for (Camera.Size size : params.getSupportedPreviewSizes()) {
                if (best == null || Math.abs(size.width - previewWidth) + Math.abs(size.height - previewHeight)
                        < Math.abs(best.width - previewWidth) + Math.abs(best.height - previewHeight))
                    best = size;
            }
            if (best != null)
                params.setPreviewSize(best.width, best.height);
            if (params.getSupportedFocusModes() != null
                    && params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            if (useFlash && params.getSupportedFlashModes() != null
                    && params.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH))
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(params);
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(scannerCallback);
            camera.startPreview();
        }
    }

    public final void stop() {
        synchronized (lock) {
            if (camera == null)
                return;
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
