/*
 * Recognizes FTDI USB devices by vendor id and supplies a port class that opens, configures and
 * drives them through Android's USB host API. open claims interface 0, finds its bulk IN and OUT
 * endpoints, and then sends reset, baud, data-format and latency control requests. After that,
 * read queues one UsbRequest and waits for it, and write uses a bulk transfer with a timeout.
 * close releases the request, the interface and the connection.
 */
package ftdi;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The USB serial chips the meter link knows: FtdiDriver asks each type to open a port on an
 * attached device and uses the first it gets.
 */
public enum DeviceType {
    FTDI;

    public static final int VENDOR_FTDI = 0x0403;

    /** True for an FTDI chip, the VoltTab's USB serial converter. */
    public static boolean isSupported(UsbDevice device) {
        // Only the vendor id is checked, so every FTDI product passes, and a null device gives
        // false.
        return device != null && device.getVendorId() == VENDOR_FTDI;
    }

    /** A port for the device, not yet opened, or null when the device is not of this type. */
    public UsbPort open(UsbManager manager, UsbDevice device) {
        // No hardware is touched here, so the caller must call open before reading or writing.
        return isSupported(device) ? new FtdiPort(manager, device) : null;
    }

    /**
     * FTDI serial port at 921600 baud, 8N1. read returns each USB packet as received, with the
     * chip's two status bytes in front.
     */
    public static final class FtdiPort implements UsbPort {
        /**
         * bmRequestType for a vendor request sent from host to device.
         */
        public static final int REQTYPE_HOST_TO_DEVICE = 0x40;
        public static final int SIO_RESET = 0;
        public static final int SIO_SET_BAUD_RATE = 3;
        public static final int SIO_SET_DATA = 4;
        public static final int SIO_SET_LATENCY_TIMER = 9;
        /** 921600 baud: divisor 3.25 of the 3 MHz base clock (integer 3, 0.25 coded as 0x8000). */
        public static final int BAUD_921600 = 0x8003;
        /** 8 data bits, no parity, 1 stop bit. */
        public static final int DATA_8N1 = 0x0008;
        /**
         * Timeout for control requests and bulk writes, while read waits without any limit.
         */
        public static final int TIMEOUT_MS = 200;

        public final UsbManager manager;
        public final UsbDevice device;
        /**
         * Null until open succeeds and set back to null by close, and read and write test it
         * before any transfer.
         */
        public UsbDeviceConnection connection;
        public UsbInterface usbInterface;
        public UsbEndpoint readEndpoint;
        public UsbEndpoint writeEndpoint;
        /**
         * Created lazily on the first read and reused for every later one.
         */
        public UsbRequest readRequest;

        public FtdiPort(UsbManager manager, UsbDevice device) {
            this.manager = manager;
            this.device = device;
        }

        @Override
        public void open() throws IOException {
            connection = manager.openDevice(device);
            if (connection == null) {
                throw new IOException("Could not open device " + device.getDeviceName());
            }
            usbInterface = device.getInterface(0);
            // Passing true forces the claim by detaching any kernel driver bound to the interface.
            if (!connection.claimInterface(usbInterface, true)) {
                throw new IOException("Could not claim interface of " + device.getDeviceName());
            }
            // If several bulk endpoints share a direction, the last one found is kept.
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        readEndpoint = endpoint;
                    } else {
                        writeEndpoint = endpoint;
                    }
                }
            }
            if (readEndpoint == null || writeEndpoint == null) {
                throw new IOException("No bulk endpoints on " + device.getDeviceName());
            }
            // Reset comes first and the line settings follow, and any failed request throws and
            // ends open.
            control(SIO_RESET, 0);
            control(SIO_SET_BAUD_RATE, BAUD_921600);
            control(SIO_SET_DATA, DATA_8N1);
            // A latency timer of 1 makes the chip pass on partly filled packets sooner.
            control(SIO_SET_LATENCY_TIMER, 1);
        }

        public final void control(int request, int value) throws IOException {
            // A negative result means the transfer failed. The setting travels as wValue, with
            // index 0 and no data stage.
            if (connection.controlTransfer(REQTYPE_HOST_TO_DEVICE, request, value, 0, null, 0, TIMEOUT_MS) < 0) {
                throw new IOException("Control request " + request + " failed");
            }
        }

        @Override
        public void close() {
            try {
                // Errors while closing are only logged, and both fields are cleared either way.
                if (readRequest != null) {
                    readRequest.close();
                }
                if (connection != null) {
                    connection.releaseInterface(usbInterface);
                    connection.close();
                }
            } catch (Exception e) {
                Log.e("FtdiPort", "close: " + e.getMessage());
            }
            readRequest = null;
            connection = null;
        }

        /** Waits for the next packet; returns its length, status bytes included, or 0. */
        @Override
        public int read(byte[] buffer) {
            // The field is read once, so a close on another thread between the check and the use
            // cannot cause a null dereference here.
            UsbDeviceConnection conn = connection;
            if (conn == null) {
                return 0;
            }
            if (readRequest == null) {
                readRequest = new UsbRequest();
                readRequest.initialize(conn, readEndpoint);
            }
            ByteBuffer data = ByteBuffer.wrap(buffer);
            // At most one packet is requested, the smaller of the buffer length and the endpoint's
            // max packet size. A failed queue returns 0.
            if (!readRequest.queue(data, Math.min(buffer.length, readEndpoint.getMaxPacketSize()))) {
                return 0;
            }
            // requestWait blocks until a queued request completes, and the buffer position then
            // gives the bytes received, including the two status bytes.
            return conn.requestWait() == null ? 0 : data.position();
        }

        @Override
        public int write(byte[] data) {
            UsbDeviceConnection conn = connection;
            // Returns the number of bytes sent or a negative value on failure, and -1 when the
            // port is not open.
            return conn == null ? -1 : conn.bulkTransfer(writeEndpoint, data, data.length, TIMEOUT_MS);
        }

        @Override
        public UsbDevice getDevice() {
            return device;
        }
    }
}
