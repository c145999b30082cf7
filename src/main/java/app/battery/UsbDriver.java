/*
 * Builds framed commands for a device and sends them through the inherited FtdiDriver write. A
 * frame is either written at once or handed to a CommandQueue, which writes it again until a reply
 * acknowledges it. Range and timer frames take the queued path and start a sender thread when the
 * queue is idle. handleEvent, given incoming results, passes the matching command bytes to
 * CommandQueue.onResponse to release the head. startReadings and startPolling send their command
 * sequences with 50 ms pauses and stop at the first failed send, while fillServiceBuffer and
 * flushBuffer move received bytes through two rotating 512-byte slots to the listener.
 */
package app.battery;

import android.util.Log;

import app.calibration.CalibrationData;

import app.math.MeterSettings;

import app.math.OnOffGpsSync;

import app.math.Result;

import common.MeterProtocol;

import ftdi.FtdiDriver;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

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

    /**
     * The ADC mode byte defaults to 83 until startReadings sets 70, and the range to 2. The
     * inherited buffers get a 1024-byte receive area and two 512-byte slots. The instance then
     * registers as the static CommandQueue.driver, so the newest driver carries every queue's
     * writes.
     */
    public UsbDriver() {
        sampleCmd = 83;
        rangeIndex = 2;
        counter = new AtomicInteger(0);
        logTag = UsbDriver.class.getSimpleName();
        retries = 0;
        commandQueue = new CommandQueue();
        try {
            bufferCount = 2;
            bufferIndex = 0;
            buffer = new byte[1024];
            buffers = (byte[][]) Array.newInstance(byte.class, 2, 512);
        } catch (Exception e) {
        }
        CommandQueue.driver = this;
    }

    /**
     * Copies length bytes from offset into the current slot. A length over 512, or a range outside
     * buffer, makes arraycopy throw. That is logged and returns false.
     */
    public final boolean fillServiceBuffer(int offset, int length) {
        try {
            // Uses the same lock as flushBuffer, so copying into a slot and handing a slot to the
            // listener never overlap.
            synchronized (lock) {
                System.arraycopy(buffer, offset, buffers[bufferIndex], 0, length);
            }
            return true;
        } catch (Exception e) {
            StringBuilder message = new StringBuilder();
            message.append("FillServiceBuffer (");
            message.append(offset);
            message.append(",");
            message.append(length);
            message.append(") ERROR: ");
            Log.e(logTag, message.append(e.getMessage()).toString());
            return false;
        }
    }

    /**
     * Returns write's result for direct frames. For acknowledged frames it returns whether the
     * frame was added, which is false when the frame equals the last one queued.
     */
    public boolean sendCommand(byte[] command, boolean acknowledged) {
        byte[] frame;
        boolean queued = false;
        // A command whose first byte is already 64, the byte the other branch writes from "@",
        // only gets CR LF appended. Any other command gets that lead byte, the first two checksum
        // characters and CR LF, so the 3-byte CMD_RNG becomes an 8-byte frame.
        if (command[0] == 64) {
            frame = new byte[command.length + 2];
            System.arraycopy(command, 0, frame, 0, command.length);
            frame[frame.length - 2] = "\r\n".getBytes()[0];
            frame[frame.length - 1] = "\r\n".getBytes()[1];
        } else {
            frame = new byte[command.length + 5];
            String checksum = MeterProtocol.checksum(new String(command));
            frame[0] = "@".getBytes()[0];
            System.arraycopy(command, 0, frame, 1, command.length);
            frame[frame.length - 4] = (byte) checksum.charAt(0);
            frame[frame.length - 3] = (byte) checksum.charAt(1);
            frame[frame.length - 2] = "\r\n".getBytes()[0];
            frame[frame.length - 1] = "\r\n".getBytes()[1];
        }
        if (!acknowledged) {
            return write(frame);
        }
        CommandQueue queue = commandQueue;
        synchronized (queue) {
            ArrayList commands = queue.commands;
            // skip a frame identical to the last queued one
            if ((commands.isEmpty() || !Arrays.equals((byte[]) commands.get(commands.size() - 1), frame)) && commands.add(frame)) {
                // running is set here and cleared in sendQueued, and the empty check runs, all
                // under the queue monitor. So at most one sender thread runs, and a frame added
                // just as that thread exits starts a new one.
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
     * Writes the battery request, the unit request and the vref request, each without
     * acknowledgement and after a 50 ms pause. It returns true only if all three writes succeed
     * and stops at the first failure.
     */
    public final boolean startPolling() {
        try {
            Thread.sleep(50L);
        } catch (Exception e) {
        }
        boolean sent = false;
        if (requestBattery()) {
            try {
                Thread.sleep(50L);
            } catch (Exception e) {
            }
            Log.d(logTag, "SUC action=0 sn=" + null);
            byte[] unitFrame = new byte[9];
            unitFrame[0] = 64;
            System.arraycopy(CMD_UNIT, 0, unitFrame, 1, 4);
            unitFrame[5] = ",".getBytes()[0];
            unitFrame[6] = 82;
            unitFrame[7] = 69;
            unitFrame[8] = 81;
            if (sendCommand(unitFrame, false)) {
                try {
                    Thread.sleep(50L);
                } catch (Exception e) {
                }
                Log.d(logTag, "SBC");
                byte[] vrefFrame = new byte[9];
                vrefFrame[0] = 64;
                System.arraycopy(CMD_VREF_REQ, 0, vrefFrame, 1, 8);
                sent = sendCommand(vrefFrame, false);
            }
        }
        Log.d(logTag, "GS result=" + sent);
        return sent;
    }

    /**
     * Called for each incoming result. Each call first checks OnOffGpsSync.counter against scale;
     * once counter is past it, a battery request is written and counter restarts at 1. With the
     * scale of 100 set by startReadings, that happens when counter passes 100.
     */
    public final void handleEvent(Result result) {
        boolean batteryDue = false;
        if (OnOffGpsSync.counter > OnOffGpsSync.scale) {
            OnOffGpsSync.counter = 1;
            batteryDue = true;
        }
        if (batteryDue) {
            requestBattery();
        }
        int type = result.type;
        // The casts rely on type 10 being a TimerResult and 9 a RangeResult, the values those
        // classes pass to their super constructor.
        if (type == 10) {
            byte[] cmd = null;
            // cmd values 1, 2 and 3 (OFF, SET, ON in TimerResult) pick the matching command, and
            // any other value acknowledges nothing. sendTimerCommand numbers its actions
            // differently: 0 off, 1 on, 2 set.
            int timerIndex = ((TimerResult) result).cmd - 1;
            if (timerIndex != 0) {
                if (timerIndex != 1) {
                    if (timerIndex == 2) {
                        cmd = CMD_TIM_ON;
                    }
                } else {
                    cmd = CMD_TIM_SET;
                }
            } else {
                cmd = CMD_TIM_OFF;
            }
            if (cmd != null) {
                // Passes the bare command bytes; onResponse finds them inside the queued head
                // frame, which also holds the lead byte and CR LF.
                commandQueue.onResponse(cmd);
            }
        } else if (type == 9) {
            // Only a reply for the range startReadings last queued counts; otherwise the range
            // frame stays at the head and is written again.
            if (rangeIndex == ((RangeResult) result).range) {
                commandQueue.onResponse(CMD_RNG);
            }
        } else if (type == 11) {
            try {
                Thread.sleep(50L);
            } catch (Exception e) {
            }
            boolean gpsOff = sendGpsCommand("GPSOFF");
            Log.d(logTag, "StopGPS result=" + gpsOff + " disable=" + false);
            try {
                Thread.sleep(50L);
            } catch (Exception e) {
            }
            boolean gpsOn = sendGpsCommand("GPSON");
            Log.d(logTag, "StartGPS result=" + gpsOn);
        }
    }

    /**
     * Takes a window of 0 to 99 and returns it on success, or -1 if it is out of range or the
     * write fails; filterWindow changes only on success. For example, 7 is sent as 48 followed by
     * the byte of '7', and 25 as '2' followed by '5'.
     */
    public final int setFilterWindow(int window) {
        if (window < 0 || window > 99) {
            return -1;
        }
        String digits = String.valueOf(window);
        // window is sent as two ASCII digits
        byte tens;
        byte units;
        if (window < 10) {
            tens = 48;
            units = (byte) digits.charAt(0);
        } else {
            tens = (byte) digits.charAt(0);
            units = (byte) digits.charAt(1);
        }
        Log.d("FilterTest", "SetFilterWindow sending " + tens + ", " + units);
        byte[] frame = {64, 0, 0, 0, 0, 0, 0};
        System.arraycopy(CMD_WIN, 0, frame, 1, 3);
        frame[4] = ",".getBytes()[0];
        frame[5] = tens;
        frame[6] = units;
        if (!sendCommand(frame, false)) {
            return -1;
        }
        filterWindow = window;
        return filterWindow;
    }

    /**
     * The window is 25 only in meter mode 0 outside waveform mode, and 0 otherwise. filterWindow
     * is set before the send, so it keeps the requested value even if setFilterWindow fails.
     */
    public final void updateFilter(int meterMode) {
        filterWindow = (meterMode != 0 || OnOffGpsSync.waveformMode) ? 0 : 25;
        setFilterWindow(filterWindow);
    }

    /**
     * The order is fixed. First the filter, a raw init frame and a timer-off are sent; then the
     * range frame is queued, the timer is set to 50 and switched on, and the ADC mode frame is
     * written with sampleCmd 70. The result is true only for a range of 0 to 10 with every later
     * send succeeding, where success for a queued frame means queued, not answered. The results of
     * the init and timer-off sends are not checked.
     */
    public final boolean startReadings(int range) {
        boolean rangeQueued;
        Log.d("DATest", "UsbInterfaceVoltTab.startReadings() called.");
        OnOffGpsSync.callCount = 0;
        OnOffGpsSync.clearRawData();
        OnOffGpsSync.scale = 100;
        MeterSettings settings = OnOffGpsSync.settings;
        OnOffGpsSync.reportInterval = 4;
        OnOffGpsSync.resetPulse = true;
        sampleCmd = 70;
        updateFilter(0);
        boolean started = false;
        byte[] initCommand = {64, 73, 44, 48, 44, 88};
        sendCommand(initCommand, false);
        Log.d("FilterTest", "SetFilterWindow('" + filterWindow + "')");
        stopConversion();
        // ASCII range code sent with the RNG command
        int rangeChar = 49;

        boolean validRange = false;

        // Each valid range picks a code byte and a coefficient index from the two switches below,
        // which must stay in step. For ranges 0 to 9 the index is the code minus 48, so range 3
        // sends 55 and uses index 7. Range 10 sends 65 with index 10, and range 2 keeps the
        // defaults 49 and 1.
        if (range >= 0 && range < 11) {
            if (range >= 0 && range <= 11) {
                switch (range) {
                    case 0:
                        rangeChar = 51;
                        break;
                    case 1:
                        rangeChar = 50;
                        break;
                    case 2:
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
            validRange = true;
        } else {
            Log.e(logTag, "SRR invalid range=" + range + "...not setting range");
        }
        if (validRange) {
            settings.range = range;
            CalibrationData calibration = CalibrationData.getInstance();
            int coefficientIndex;
            switch (range) {
                case 0:
                    coefficientIndex = 3;
                    break;
                case 1:
                    coefficientIndex = 2;
                    break;
                case 3:
                    coefficientIndex = 7;
                    break;
                case 4:
                    coefficientIndex = 5;
                    break;
                case 5:
                    coefficientIndex = 0;
                    break;
                case 6:
                    coefficientIndex = 6;
                    break;
                case 7:
                    coefficientIndex = 4;
                    break;
                case 8:
                    coefficientIndex = 9;
                    break;
                case 9:
                    coefficientIndex = 8;
                    break;
                case 10:
                    coefficientIndex = 10;
                    break;
                default:
                    coefficientIndex = 1;
                    break;
            }
            VoltTabParser.polyCoefficients = (double[]) calibration.coefficients.get(coefficientIndex);
            byte[] rangeFrame = new byte[6];
            rangeFrame[0] = 64;
            System.arraycopy(CMD_RNG, 0, rangeFrame, 1, 3);
            rangeFrame[4] = ",".getBytes()[0];
            rangeFrame[5] = (byte) rangeChar;
            // This is recorded before queueing so that a RangeResult for this range acknowledges
            // it, however soon the reply comes.
            rangeIndex = range;
            rangeQueued = sendCommand(rangeFrame, true);
        } else {
            rangeQueued = false;
        }
        if (rangeQueued) {
            try {
                Thread.sleep(50L);
            } catch (Exception e) {
            }
            // Both timer frames are queued behind the range frame. The sender thread writes them
            // only after the range frame is acknowledged or dropped.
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
                    byte adcCommand = sampleCmd;
                    Log.d(logTag, "SAC cmd=" + ((int) adcCommand));
                    byte[] adcFrame = new byte[11];
                    adcFrame[0] = 64;
                    System.arraycopy(CMD_ADC_MODE, 0, adcFrame, 1, 8);
                    adcFrame[9] = ",".getBytes()[0];
                    adcFrame[10] = adcCommand;
                    // Written directly, so this frame can reach the device before the queued range
                    // and timer frames.
                    started = sendCommand(adcFrame, false);
                }
            }
            Log.d(logTag, "CROn result=" + started + " interval=50");
            if (started) {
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

    /**
     * Returns false if the timer-off frame equals the frame already last in the queue.
     */
    public final boolean stopConversion() {
        try {
            Thread.sleep(50L);
        } catch (Exception e) {
        }
        Log.d(logTag, "CROff");
        return sendTimerCommand(0, 0);
    }

    /**
     * Hands the current slot, whose bytes fillServiceBuffer copied, to the listener, then advances
     * bufferIndex. With two slots the index goes 0, 1, 0, so the next fill uses the other slot.
     * With no listener the slot is skipped, but the index still advances.
     */
    public final void flushBuffer(int length) {
        synchronized (lock) {
            if (listener != null && bufferIndex < bufferCount) {
                byte[] slot = buffers[bufferIndex];
                listener.onNewData(slot, length);
            }
            bufferIndex = bufferIndex < bufferCount - 1 ? bufferIndex + 1 : 0;
        }
    }

    public final boolean requestBattery() {
        Log.d(logTag, "SBC");
        byte[] frame = new byte[9];
        frame[0] = 64;
        System.arraycopy(CMD_BATT, 0, frame, 1, 4);
        frame[5] = ",".getBytes()[0];
        frame[6] = 82;
        frame[7] = 69;
        frame[8] = 81;
        return sendCommand(frame, false);
    }

    /**
     * The frame is lead byte 64, CMD_GPS, a comma and the sentence. Its size comes from
     * sentence.length(), so the sentence must encode to one byte per character, as the literals in
     * handleEvent do.
     */
    public final boolean sendGpsCommand(String sentence) {
        Log.d(logTag, "SGC sentence=" + sentence);
        byte[] frame = new byte[sentence.length() + 5];
        frame[0] = 64;
        System.arraycopy(CMD_GPS, 0, frame, 1, 3);
        frame[4] = ",".getBytes()[0];
        System.arraycopy(sentence.getBytes(), 0, frame, 5, sentence.getBytes().length);
        return sendCommand(frame, false);
    }

    /**
     * Action 0 queues CMD_TIM_OFF (8 bytes), 1 queues CMD_TIM_ON (7 bytes), and 2 queues
     * CMD_TIM_SET with a four-digit interval (13 bytes). Each is queued for acknowledgement, which
     * handleEvent supplies from a TimerResult.
     */
    public final boolean sendTimerCommand(int action, int interval) {
        Log.d(logTag, "STC action=" + action + " interval=" + interval);
        byte[] frame = new byte[action == 2 ? 13 : action == 1 ? 7 : 8];
        frame[0] = 64;
        if (action != 0) {
            if (action != 1) {
                if (action == 2) {
                    System.arraycopy(CMD_TIM_SET, 0, frame, 1, 7);
                    frame[8] = ",".getBytes()[0];
                    // interval encoded as four uppercase hex digits
                    int ceil = ((int) Math.ceil(interval / 0.07758)) & 65535;
                    int nibble3 = 61440 & ceil;
                    byte hex3 = (byte) (((byte) (nibble3 >> 12)) + 48);
                    hex3 = hex3 > 57 ? (byte) (hex3 + 7) : hex3;
                    frame[9] = hex3;
                    int nibble2 = ceil & 3840;
                    byte hex2 = (byte) (((byte) (nibble2 >> 8)) + 48);
                    if (hex2 > 57) {
                        hex2 = (byte) (hex2 + 7);
                    }
                    frame[10] = hex2;
                    int nibble1 = ceil & 240;
                    byte hex1 = (byte) (((byte) (nibble1 >> 4)) + 48);
                    if (hex1 > 57) {
                        hex1 = (byte) (hex1 + 7);
                    }
                    frame[11] = hex1;
                    int nibble0 = ceil & 15;
                    byte hex0 = (byte) (((byte) (nibble0 >> 0)) + 48);
                    if (hex0 > 57) {
                        hex0 = (byte) (hex0 + 7);
                    }
                    frame[12] = hex0;
                    Log.d("TIMTest", "interval = " + interval + ", be = " + ceil + ", TimSet = " + ((char) ((byte) frame[9])) + ((char) frame[10]) + ((char) frame[11]) + ((char) frame[12]));
                }
            } else {
                System.arraycopy(CMD_TIM_ON, 0, frame, 1, 6);
            }
        } else {
            System.arraycopy(CMD_TIM_OFF, 0, frame, 1, 7);
        }
        return sendCommand(frame, true);
    }
}
