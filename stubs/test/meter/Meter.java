/*
 * The byte side of a stand-in meter (VoltTabMeter, IbtvmMeter): bytes from the app come in through
 * receive, are split into CR LF lines for handle, and the meter sends its own bytes through the
 * Output its link gives it.
 */
package meter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public abstract class Meter {
    public interface Output {
        void send(byte[] bytes);
    }

    protected final ByteArrayOutputStream line = new ByteArrayOutputStream();
    protected volatile Output output;

    public void setOutput(Output output) {
        this.output = output;
    }

    public synchronized void receive(byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            line.write(data[i]);
            byte[] l = line.toByteArray();
            if (l.length >= 2 && l[l.length - 2] == '\r' && l[l.length - 1] == '\n') {
                line.reset();
                handle(new String(l, 0, l.length - 2, StandardCharsets.ISO_8859_1));
            }
        }
    }

    /** One line from the app, without its line end. */
    protected abstract void handle(String text);
}
