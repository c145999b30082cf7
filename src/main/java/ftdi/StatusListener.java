/*
 * Two callbacks, for a USB device detaching and attaching.
 */
package ftdi;

public interface StatusListener {
    void onUsbDeviceDetach();

    void onUsbDeviceAttach();
}
