// STAND-IN: replaces the Play services Vision BarcodeDetector, which is not on the class path.
package detector;

import java.util.ArrayList;
import java.util.List;

import codec.DetectorHandle;

/**
 * Runs each frame through the handle and hands what it finds to the processor.
 */
public final class CodeDetector {

    /**
     * Receives the decoded values of one frame.
     */
    public interface Processor {
        void receiveDetections(List<String> values);
    }

    public final DetectorHandle handle;
    public final Object processorLock = new Object();
    public Processor processor;

    public CodeDetector(DetectorHandle handle) {
        this.handle = handle;
    }

    public final void receiveFrame(byte[] nv21, int width, int height) {
        String value = handle.detect(nv21, width, height);
        List<String> values = new ArrayList<String>();
        if (value != null)
            values.add(value);
        synchronized (processorLock) {
            if (processor != null)
                processor.receiveDetections(values);
        }
    }

    public final void release() {
        synchronized (processorLock) {
            processor = null;
        }
    }
}
