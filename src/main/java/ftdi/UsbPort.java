/*
 * Byte-array port abstraction the driver opens, reads, writes and closes.
 */
package ftdi;

import android.hardware.usb.UsbDevice;

import java.io.IOException;

public interface UsbPort {
    void open() throws IOException;
    void close();
    int read(byte[] buffer);
    int write(byte[] data);
    UsbDevice getDevice();
}
