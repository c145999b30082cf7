package app.battery;

import android.util.Log;

import app.calibration.CalibrationData;

import app.device.DeviceManager;

import app.math.MeterSettings;

import app.math.OnOffGpsSync;

import app.math.Result;

import common.MeterProtocol;

import ftdi.FtdiDriver;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builds framed ASCII commands for the meter. Acknowledged commands go through commandQueue and
 * the rest are written directly.
 */
public class UsbDriver extends FtdiDriver {
    public static byte[] CMD_GPS = {71, 80, 83};
    public static byte[] CMD_ADC_MODE = {65, 68, 67, 44, 77, 79, 68, 69};
    public static byte[] CMD_TIM_OFF = {84, 73, 77, 44, 79, 70, 70};
    public static byte[] CMD_TIM_SET = {84, 73, 77, 44, 83, 69, 84};
    public static byte[] CMD_TIM_ON = {84, 73, 77, 44, 79, 78};
    public static byte[] CMD_UNIT = {85, 78, 73, 84};
    public static byte[] CMD_BATT = {66, 65, 84, 84};
    public static byte[] CMD_RNG = {82, 78, 71};
    public static byte[] CMD_WATCHDOG = {59, 51};
    public static byte[] CMD_VREF_REQ = {86, 82, 69, 70, 44, 82, 69, 81};
    public static int filterWindow = 0;
    public static byte[] CMD_WIN = {87, 73, 78};

    public final CommandQueue commandQueue;
    public AtomicInteger counter;
    public int rangeIndex;
    public int retries;
    public byte sampleCmd;
    public final String logTag;

    public UsbDriver() {
        String[] strArr = MeterSettings.rangeNames;
        sampleCmd = 83;
        rangeIndex = 2;
        counter = new AtomicInteger(0);
        logTag = UsbDriver.class.getSimpleName();
        retries = 0;
        commandQueue = new CommandQueue();
        try {
            // Two 512-byte slots receive data from the 1024-byte buffer. fillServiceBuffer fills
            // them and flushBuffer alternates between them.
            bufferCount = 2;
            bufferIndex = 0;
            buffer = new byte[1024];
            buffers = (byte[][]) Array.newInstance(byte.class, 2, 512);
        } catch (Exception e) {
        }
        // The static sender writes through the most recently constructed driver.
        CommandQueue.driver = this;
    }

    /**
     * Copies i2 bytes from offset i into the current slot. A length over 512, or a range outside
     * buffer, makes arraycopy throw. That is logged and returns false.
     */
    public final boolean fillServiceBuffer(int i, int i2) {
        try {
            synchronized (lock) {
                System.arraycopy(buffer, i, buffers[bufferIndex], 0, i2);
            }
            return true;
        } catch (Exception e) {
            StringBuilder k = new StringBuilder();
            k.append("FillServiceBuffer (");
            k.append(i);
            k.append(",");
            k.append(i2);
            k.append(") ERROR: ");
            Log.e(logTag, k.append(e.getMessage()).toString());
            return false;
        }
    }

    public boolean sendCommand(byte[] bArr, boolean z) {
        byte[] bArr2;
        boolean queued = false;
        // If the frame already begins with byte 64, only CR LF is appended. Otherwise a leading
        // '@' and a two-character checksum are added, giving five extra bytes.
        if (bArr[0] == 64) {
            bArr2 = new byte[bArr.length + 2];
            System.arraycopy(bArr, 0, bArr2, 0, bArr.length);
            bArr2[bArr2.length - 2] = "\r\n".getBytes()[0];
            bArr2[bArr2.length - 1] = "\r\n".getBytes()[1];
        } else {
            bArr2 = new byte[bArr.length + 5];
            String checksum = MeterProtocol.checksum(new String(bArr));
            bArr2[0] = "@".getBytes()[0];
            System.arraycopy(bArr, 0, bArr2, 1, bArr.length);
            bArr2[bArr2.length - 4] = (byte) checksum.charAt(0);
            bArr2[bArr2.length - 3] = (byte) checksum.charAt(1);
            bArr2[bArr2.length - 2] = "\r\n".getBytes()[0];
            bArr2[bArr2.length - 1] = "\r\n".getBytes()[1];
        }
        // Without acknowledgement the frame is written once and the write result is returned.
        if (!z) {
            return write(bArr2);
        }
        CommandQueue queue = commandQueue;
        synchronized (queue) {
            ArrayList commands = queue.commands;
            // skip a frame identical to the last queued one
            if ((commands.isEmpty() || !Arrays.equals((byte[]) commands.get(commands.size() - 1), bArr2)) && commands.add(bArr2)) {
                // A sender thread is started only when the queue is not already marked running.
                if (!queue.running) {
                    queue.running = true;
                    new Thread(() -> sendQueued(queue)).start();
                }
                queued = true;
            }
        }
        return queued;
    }

    /**
     * Sender loop of the command queue: writes the head until it is acknowledged or dropped, and
     * ends, clearing running, once the queue is empty.
     */
    public static void sendQueued(CommandQueue queue) {
        while (true) {
            synchronized (queue) {
                if (queue.commands.isEmpty()) {
                    queue.running = false;
                    return;
                }
            }
            CommandQueue.sendCommand(queue);
        }
    }

    /**
     * Starts a session on this driver: the command queue writes through it and the sample
     * counter starts again.
     */
    public void initialize() {
        CommandQueue.driver = this;
        counter.set(0);
        VoltTabParser.unansweredCount = 0;
    }

    /**
     * Sends battery, unit and reference requests 50 ms apart and stops at the first failed write.
     * Returns true only if all three succeed.
     */
    public final boolean startPolling() {
        try {
            Thread.sleep(50L);
        } catch (Exception e) {
        }
        boolean z = false;
        if (requestBattery()) {
            try {
                Thread.sleep(50L);
            } catch (Exception e) {
            }
            Log.d(logTag, "SUC action=0 sn=" + ((Object) null));
            byte[] bArr = CMD_UNIT;
            byte[] bArr2 = new byte[9];
            bArr2[0] = 64;
            System.arraycopy(bArr, 0, bArr2, 1, 4);
            bArr2[5] = ",".getBytes()[0];
            bArr2[6] = 82;
            bArr2[7] = 69;
            bArr2[8] = 81;
            if (sendCommand(bArr2, false)) {
                try {
                    Thread.sleep(50L);
                } catch (Exception e) {
                }
                Log.d(logTag, "SBC");
                byte[] bArr3 = CMD_VREF_REQ;
                byte[] bArr4 = new byte[9];
                bArr4[0] = 64;
                System.arraycopy(bArr3, 0, bArr4, 1, 8);
                z = sendCommand(bArr4, false);
            }
        }
        Log.d(logTag, "GS result=" + z);
        return z;
    }

    public final void handleEvent(Result result) {
        boolean z = false;
        // Once the shared counter passes scale it restarts at 1 and a battery request is sent.
        // startReadings sets scale to 100.
        if (OnOffGpsSync.counter > OnOffGpsSync.scale) {
            OnOffGpsSync.counter = 1;
            z = true;
        }
        if (z) {
            requestBattery();
        }
        int i = result.type;
        // Timer results acknowledge the queued timer command. Classifications 0, 1 and 2 map to
        // off, set and on, and any other value acknowledges nothing.
        if (i == 10) {
            byte[] cmd = null;
            int a2 = ((TimerResult) result).cmd - 1;
            if (a2 != 0) {
                if (a2 != 1) {
                    if (a2 == 2) {
                        cmd = CMD_TIM_ON;
                    }
                } else {
                    cmd = CMD_TIM_SET;
                }
            } else {
                cmd = CMD_TIM_OFF;
            }
            if (cmd != null) {
                commandQueue.onResponse(cmd);
            }
        } else if (i == 9) {
            // A range result acknowledges the queued range command only if it reports the range
            // last requested.
            if (rangeIndex == ((RangeResult) result).range) {
                commandQueue.onResponse(CMD_RNG);
            }
        } else if (i == 11) {
            try {
                Thread.sleep(50L);
            } catch (Exception e) {
            }
            // Type 11 restarts GPS: off, a 50 ms pause, then on.
            boolean sendGpsCommand = sendGpsCommand("GPSOFF");
            Log.d(logTag, "StopGPS result=" + sendGpsCommand + " disable=" + false);
            try {
                Thread.sleep(50L);
            } catch (Exception e2) {
            }
            boolean sendGpsCommand2 = sendGpsCommand("GPSON");
            Log.d(logTag, "StartGPS result=" + sendGpsCommand2);
        }
    }

    /**
     * Accepts 0 to 99 and returns -1 outside that range or when the write fails. For example, 7 is
     * sent as bytes 48 and '7'.
     */
    public final int setFilterWindow(int i) {
        if (i < 0 || i > 99) {
            return -1;
        }
        String valueOf = String.valueOf(i);
        // window is sent as two ASCII digits
        byte charAt;
        byte charAt2;
        if (i < 10) {
            charAt = 48;
            charAt2 = (byte) valueOf.charAt(0);
        } else {
            charAt = (byte) valueOf.charAt(0);
            charAt2 = (byte) valueOf.charAt(1);
        }
        Log.d("FilterTest", "SetFilterWindow sending " + charAt + ", " + charAt2);
        byte[] bArr = {64, 0, 0, 0, 0, 0, 0};
        System.arraycopy(CMD_WIN, 0, bArr, 1, 3);
        bArr[4] = ",".getBytes()[0];
        bArr[5] = charAt;
        bArr[6] = charAt2;
        if (!sendCommand(bArr, false)) {
            return -1;
        }
        // The stored window changes only after a successful write.
        filterWindow = i;
        return filterWindow;
    }

    public final void updateFilter(int i) {
        // A window of 25 is used only for argument 0 outside waveform mode. Every other case sends
        // 0.
        filterWindow = (i != 0 || OnOffGpsSync.waveformMode) ? 0 : 25;
        setFilterWindow(filterWindow);
    }

    /**
     * Order matters: reset the shared state, set the filter, stop conversion, set the range with
     * acknowledgement, set the timer interval, start the timer, then select ADC mode. Any failure
     * from the range step onward returns false.
     */
    public final boolean startReadings(int i) {
        boolean v;
        Log.d("DATest", "UsbInterfaceVoltTab.startReadings() called.");
        OnOffGpsSync.callCount = 0;
        OnOffGpsSync.clearRawData();
        OnOffGpsSync.scale = 100;
        MeterSettings settings = OnOffGpsSync.settings;
        OnOffGpsSync.reportInterval = 4;
        OnOffGpsSync.resetPulse = true;
        sampleCmd = 70;
        updateFilter(0);
        boolean z = false;
        byte[] bArr = {64, 73, 44, 48, 44, 88};
        boolean aborted = DeviceManager.actionAborted;
        sendCommand(bArr, false);
        Log.d("FilterTest", "SetFilterWindow('" + filterWindow + "')");
        stopConversion();
        String[] strArr = MeterSettings.rangeNames;
        // ASCII range code sent with the RNG command
        int rangeChar = 49;

        boolean z2 = false;

        // Only ranges 0 to 10 are accepted. Any other value sends nothing and returns false.
        if (i >= 0 && i < 11) {
            byte b2 = VoltTabParser.rangeCode;
            if (i >= 0 && i <= 11) {
                switch (i) {
                    case 0:
                        rangeChar = 51;
                        break;
                    case 1:
                        rangeChar = 50;
                        break;
                    case 2:
                        // Range 2 keeps the default range byte 49, and below it falls to
                        // coefficient index 1.
                        break;
                    case 3:
                        rangeChar = 55;
                        break;
                    case 4:
                        rangeChar = 53;
                        break;
                    case 5:
                        rangeChar = 48;
                        break;
                    case 6:
                        rangeChar = 54;
                        break;
                    case 7:
                        rangeChar = 52;
                        break;
                    case 8:
                        rangeChar = 57;
                        break;
                    case 9:
                        rangeChar = 56;
                        break;
                    case 10:
                        rangeChar = 65;
                        break;
                    default:
                        rangeChar = 2;
                        break;
                }
            } else {
                rangeChar = 2;
            }
            z2 = true;
        } else {
            Log.e(logTag, "SRR invalid range=" + i + "...not setting range");
        }
        if (z2) {
            byte b5 = VoltTabParser.rangeCode;
            settings.range = i;
            CalibrationData calibration = CalibrationData.getInstance();
            int i2;
            // This must stay in step with the switch above. The coefficient index equals the range
            // byte minus 48, except range 10, which sends 65 and uses index 10.
            switch (i) {
                case 0:
                    i2 = 3;
                    break;
                case 1:
                    i2 = 2;
                    break;
                case 3:
                    i2 = 7;
                    break;
                case 4:
                    i2 = 5;
                    break;
                case 5:
                    i2 = 0;
                    break;
                case 6:
                    i2 = 6;
                    break;
                case 7:
                    i2 = 4;
                    break;
                case 8:
                    i2 = 9;
                    break;
                case 9:
                    i2 = 8;
                    break;
                case 10:
                    i2 = 10;
                    break;
                default:
                    i2 = 1;
                    break;
            }
            VoltTabParser.polyCoefficients = (double[]) calibration.coefficients.get(i2);
            byte[] bArr2 = CMD_RNG;
            byte[] bArr3 = new byte[6];
            bArr3[0] = 64;
            System.arraycopy(bArr2, 0, bArr3, 1, 3);
            bArr3[4] = ",".getBytes()[0];
            bArr3[5] = (byte) rangeChar;
            // This is recorded before queueing so that a RangeResult for this range acknowledges
            // it, however soon the reply comes.
            rangeIndex = i;
            // The range frame is queued with acknowledgement. It returns false if it matches the
            // last queued frame, and the rest of the start sequence is then skipped.
            v = sendCommand(bArr3, true);
        } else {
            v = false;
        }
        if (v) {
            try {
                Thread.sleep(50L);
            } catch (Exception e) {
            }
            if (sendTimerCommand(2, 50)) {
                try {
                    Thread.sleep(50L);
                } catch (Exception e) {
                }
                if (sendTimerCommand(1, 0)) {
                    try {
                        Thread.sleep(50L);
                    } catch (Exception e) {
                    }
                    byte b6 = sampleCmd;
                    Log.d(logTag, "SAC cmd=" + ((int) b6));
                    byte[] bArr4 = CMD_ADC_MODE;
                    byte[] bArr5 = new byte[11];
                    bArr5[0] = 64;
                    System.arraycopy(bArr4, 0, bArr5, 1, 8);
                    bArr5[9] = ",".getBytes()[0];
                    bArr5[10] = b6;
                    z = sendCommand(bArr5, false);
                }
            }
            Log.d(logTag, "CROn result=" + z + " interval=50");
            if (z) {
                return true;
            }
        }
        return false;
    }

    public final void stopReadings() {
        Log.d(logTag, "StopReadings");
        OnOffGpsSync.callCount = 0;
        stopConversion();
    }

    public final boolean stopConversion() {
        try {
            Thread.sleep(50L);
        } catch (Exception e) {
        }
        Log.d(logTag, "CROff");
        return sendTimerCommand(0, 0);
    }

    /**
     * Hands the current slot to the listener, then advances the index cyclically. With bufferCount
     * 2 the slots alternate 0, 1, 0.
     */
    public final void flushBuffer(int i) {
        synchronized (lock) {
            if (listener != null && bufferIndex < bufferCount) {
                byte[] bArr = buffers[bufferIndex];
                listener.onNewData(bArr, i);
            }
            bufferIndex = bufferIndex < bufferCount - 1 ? bufferIndex + 1 : 0;
        }
    }

    public final boolean requestBattery() {
        Log.d(logTag, "SBC");
        byte[] bArr = CMD_BATT;
        byte[] bArr2 = new byte[9];
        bArr2[0] = 64;
        System.arraycopy(bArr, 0, bArr2, 1, 4);
        bArr2[5] = ",".getBytes()[0];
        bArr2[6] = 82;
        bArr2[7] = 69;
        bArr2[8] = 81;
        return sendCommand(bArr2, false);
    }

    public final boolean sendGpsCommand(String str) {
        Log.d(logTag, "SGC sentence=" + str);
        byte[] bArr = CMD_GPS;
        byte[] bArr2 = new byte[str.length() + 5];
        bArr2[0] = 64;
        System.arraycopy(bArr, 0, bArr2, 1, 3);
        bArr2[4] = ",".getBytes()[0];
        System.arraycopy(str.getBytes(), 0, bArr2, 5, str.getBytes().length);
        return sendCommand(bArr2, false);
    }

    /**
     * Action 0 stops the timer, 1 starts it, and 2 sets the interval. Timer frames are always
     * queued with acknowledgement, so they are retried until a TimerResult matches.
     */
    public final boolean sendTimerCommand(int i, int i2) {
        Log.d(logTag, "STC action=" + i + " interval=" + i2);
        // A set frame needs 13 bytes: the leading byte, seven command bytes, a comma and four hex
        // digits.
        byte[] bArr = new byte[i == 2 ? 13 : i == 1 ? 7 : 8];
        bArr[0] = 64;
        if (i != 0) {
            if (i != 1) {
                if (i == 2) {
                    System.arraycopy(CMD_TIM_SET, 0, bArr, 1, 7);
                    bArr[8] = ",".getBytes()[0];
                    // interval encoded as four uppercase hex digits
                    int ceil = ((int) Math.ceil(i2 / 0.07758)) & 65535;
                    // For example, 50 gives ceil(644.5) = 645 = 0x285, which is sent as "0285".
                    // The 16-bit mask wraps intervals above about 5084.
                    int i3 = 61440 & ceil;
                    byte b2 = (byte) (((byte) (i3 >> 12)) + 48);
                    // Adding 7 moves nibble values 10 to 15 from the characters after '9' up to
                    // 'A' to 'F'.
                    b2 = b2 > 57 ? (byte) (b2 + 7) : b2;
                    bArr[9] = b2;
                    int i4 = ceil & 3840;
                    byte b3 = (byte) (((byte) (i4 >> 8)) + 48);
                    if (b3 > 57) {
                        b3 = (byte) (b3 + 7);
                    }
                    bArr[10] = b3;
                    int i5 = ceil & 240;
                    byte b4 = (byte) (((byte) (i5 >> 4)) + 48);
                    if (b4 > 57) {
                        b4 = (byte) (b4 + 7);
                    }
                    bArr[11] = b4;
                    int i6 = ceil & 15;
                    byte b5 = (byte) (((byte) (i6 >> 0)) + 48);
                    if (b5 > 57) {
                        b5 = (byte) (b5 + 7);
                    }
                    bArr[12] = b5;
                    Log.d("TIMTest", "interval = " + i2 + ", be = " + ceil + ", TimSet = " + ((char) ((byte) bArr[9])) + ((char) bArr[10]) + ((char) bArr[11]) + ((char) bArr[12]));
                }
            } else {
                System.arraycopy(CMD_TIM_ON, 0, bArr, 1, 6);
            }
        } else {
            System.arraycopy(CMD_TIM_OFF, 0, bArr, 1, 7);
        }
        return sendCommand(bArr, true);
    }
}
