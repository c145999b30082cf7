/*
 * Callback for received byte chunks and for the error that ends reading.
 */
package ftdi;

/**
 * Receives what IoManager reads from the port, and the error that ends its loop.
 */
public interface DataSink {
    void onNewData(byte[] data, int length);

    void onRunError(Exception e);
}
