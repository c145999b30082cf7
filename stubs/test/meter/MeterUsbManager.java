/*
 * The USB side of a stand-in meter: an FTDI serial converter (vendor 0x0403, one interface with a
 * bulk IN and a bulk OUT endpoint of 64 bytes) that a test plugs into Robolectric's UsbManager.
 * This shadow of UsbManager is Robolectric's own, except that a device opened by the app is wired
 * to its meter: what the app writes with bulkTransfer reaches the meter's receive, and what the
 * meter sends comes back as FTDI packets (two status bytes, then up to 62 data bytes) through the
 * connection's UsbRequest, which is how the app's port reads. Robolectric's UsbRequest always fills
 * a whole packet, so a short packet is filled up with NUL bytes, which the app's framing skips.
 * Use with @Config(shadows = MeterUsbManager.class).
 */
package meter;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@Implements(UsbManager.class)
public class MeterUsbManager extends ShadowUsbManager {
    public static final int PACKET = 64;
    private static final Map<String, Link> LINKS = new ConcurrentHashMap<>();

    /** Plugs the meter in as an FTDI device with this name; the app may use it without asking. */
    public static UsbDevice plugIn(Context context, Meter meter, String deviceName) {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, "FT232R", 0xFF, 0xFF, 0xFF);
        usbInterface.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "FT232R", 0x80, 45);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder(deviceName, 0x0403, 0x6001, 0, 0, 0, "FTDI", "FT232R USB UART",
                "6.00", new UsbConfiguration[]{configuration}, "FT0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "FT0001";
                    }
                });
        LINKS.put(deviceName, new Link(meter));
        // Passing true grants permission at once, unlike Android, where a newly attached device
        // needs the user's consent before the app may open it.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** Pulls the plug: the device leaves the manager and its link goes dead. */
    public static void unplug(Context context, UsbDevice device) {
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        Link link = LINKS.remove(device.getDeviceName());
        if (link != null) {
            link.close();
        }
    }

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        UsbDeviceConnection connection = super.openDevice(device);
        Link link = LINKS.get(device.getDeviceName());
        if (link != null) {
            link.open(shadowOf(connection));
        }
        return connection;
    }

    /** Carries bytes between one opened connection and the meter. */
    static final class Link {
        final Meter meter;
        final LinkedBlockingQueue<byte[]> pending = new LinkedBlockingQueue<>();
        volatile boolean closed = false;
        volatile ShadowUsbDeviceConnection connection;

        Link(Meter meter) {
            this.meter = meter;
            meter.setOutput(pending::add);
        }

        void open(ShadowUsbDeviceConnection c) {
            connection = c;
            Thread fromApp = new Thread(() -> readFromApp(c), "MeterUsb-out");
            Thread toApp = new Thread(() -> writeToApp(c), "MeterUsb-in");
            fromApp.setDaemon(true);
            toApp.setDaemon(true);
            fromApp.start();
            toApp.start();
        }

        void readFromApp(ShadowUsbDeviceConnection c) {
            byte[] buffer = new byte[256];
            while (!closed && connection == c) {
                InputStream stream = c.getOutgoingDataStream();
                if (stream == null) {
                    sleep(5);
                    continue;
                }
                try {
                    // Robolectric's bulkTransfer does not flush its pipe, so a blocking read
                    // would see the bytes only up to a second later; poll instead.
                    if (stream.available() == 0) {
                        sleep(2);
                        continue;
                    }
                    int n = stream.read(buffer, 0, Math.min(buffer.length, stream.available()));
                    if (n > 0 && !closed) {
                        meter.receive(buffer, n);
                    }
                } catch (Exception e) {
                    // the app thread that wrote last has ended; more may come from another
                    sleep(5);
                }
            }
        }

        /**
         * Whole messages are queued, so a packet is filled up with NUL bytes only where a message
         * ends, never inside one.
         */
        void writeToApp(ShadowUsbDeviceConnection c) {
            byte[] rest = new byte[0];
            while (!closed && connection == c) {
                try {
                    if (rest.length == 0) {
                        byte[] next = pending.poll(20, TimeUnit.MILLISECONDS);
                        if (next == null) {
                            // With nothing queued, no packet is delivered at all, unlike an FTDI
                            // chip, which sends a status-only packet each time its latency timer
                            // runs out.
                            continue;
                        }
                        rest = next;
                    }
                    byte[] packet = new byte[PACKET];
                    // These two status bytes are the same in every packet, whereas an FTDI chip
                    // reports its current modem and line state in them each time.
                    packet[0] = 0x01;
                    packet[1] = 0x60;
                    int n = 2;
                    while (n < PACKET) {
                        if (rest.length == 0) {
                            byte[] next = pending.poll();
                            if (next == null) {
                                break;
                            }
                            rest = next;
                        }
                        int take = Math.min(PACKET - n, rest.length);
                        System.arraycopy(rest, 0, packet, n, take);
                        n += take;
                        rest = Arrays.copyOfRange(rest, take, rest.length);
                    }
                    deliver(c, packet);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        void deliver(ShadowUsbDeviceConnection c, byte[] packet) {
            while (!closed && connection == c) {
                try {
                    c.writeIncomingData(Arrays.copyOf(packet, PACKET));
                    flushIncoming(c);
                    return;
                } catch (IllegalStateException notReadingYet) {
                    sleep(5);
                }
            }
        }

        /**
         * Robolectric's UsbRequest pipe is written without a flush, which leaves the waiting
         * reader asleep for up to a second; a USB completion wakes it at once, so flush it.
         */
        static void flushIncoming(ShadowUsbDeviceConnection c) {
            try {
                Field listenerField = ShadowUsbDeviceConnection.class.getDeclaredField("dataListener");
                listenerField.setAccessible(true);
                Object listener = listenerField.get(c);
                Field requestField = listener.getClass().getDeclaredField("this$0");
                requestField.setAccessible(true);
                Object request = requestField.get(listener);
                Field pipeField = request.getClass().getDeclaredField("incomingDataPipedOutputStream");
                pipeField.setAccessible(true);
                ((OutputStream) pipeField.get(request)).flush();
            } catch (Exception ignored) {
                // the reader wakes on its own within a second
            }
        }

        void close() {
            closed = true;
            pending.clear();
            if (meter instanceof VoltTabMeter) {
                ((VoltTabMeter) meter).powerOff();
            }
        }

        static void sleep(long ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException ignored) {
            }
        }
    }
}
