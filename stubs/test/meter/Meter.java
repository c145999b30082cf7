/*
 * The byte side of a stand-in meter (VoltTabMeter, IbtvmMeter): bytes from the app come in through
 * receive, and the meter sends its own bytes through the Output its link gives it.
 */
package meter;

public interface Meter {
    interface Output {
        void send(byte[] bytes);
    }

    void receive(byte[] data, int length);

    void setOutput(Output output);
}
