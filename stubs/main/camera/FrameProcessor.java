// STAND-IN: replaces the Play services Vision CameraSource frame runnable, which is not on the class path.
package camera;

import android.hardware.Camera;

import detector.CodeDetector;

/**
 * Hands each preview frame of the feed to the detector until released.
 */
@SuppressWarnings("deprecation")
public final class FrameProcessor implements Camera.PreviewCallback {
    public final CameraFeed feed;
    public final CodeDetector detector;
    public boolean released = false;

    public FrameProcessor(CameraFeed feed, CodeDetector detector) {
        this.feed = feed;
        this.detector = detector;
    }

    @Override
    public final void onPreviewFrame(byte[] data, Camera camera) {
        if (released || data == null)
            return;
        Camera.Size size = camera.getParameters().getPreviewSize();
        detector.receiveFrame(data, size.width, size.height);
    }

    public final void release() {
        released = true;
        detector.release();
    }
}
