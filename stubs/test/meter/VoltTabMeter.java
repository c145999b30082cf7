/*
 * Stand-in for a VoltTab voltmeter (the USB/FTDI meter; a VADER meter speaks the same protocol over
 * Bluetooth). It reads the '@' command lines the app sends and answers them as the app's parser
 * expects: '$' text replies, and binary '$V' sample frames streamed while its conversion timer runs.
 * It keeps its own state (range, timer interval and on/off, filter window, ADC mode, GPS, battery,
 * serial, firmware, reference voltages) and computes each reply from it. The run sets the input
 * voltage (optionally interrupted: ON and OFF voltages with a cycle), the battery cell voltage, and
 * whether the meter answers at all (or leaves some commands unanswered). How the bytes travel
 * (USB packets or a Bluetooth socket) is up to the link it is given (MeterUsbManager, BluetoothMeterLink).
 */
package meter;

import app.calibration.CalibrationData;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class VoltTabMeter extends Meter {
    /** One timer tick in ms: TIM,SET carries the interval in these ticks, as four hex digits. */
    public static final double TICK_MS = 0.07758;
    /** Range codes (the RNG argument) and the full scale in volts of each range. */
    public static final String RANGE_CODES = "0123456789A";
    public static final double[] FULL_SCALE = {57, 5.7, 0.4, 0.04, 570, 57, 400, 40, 400, 40, 4};

    public final String name;
    public final String serial;
    public final String firmware;
    public final double vrefA = 2.5;
    public final double vrefB = -2.5;

    /** What the run sets. */
    public volatile double inputVolts = 0;
    public volatile double batteryVolts = 4.0;
    public volatile boolean answering = true;
    /** Commands the meter hears but leaves unanswered (busy): how many more copies of each. */
    public final Map<String, Integer> unanswered = new ConcurrentHashMap<>();
    /**
     * An interrupted circuit: when cycleOnMs is above 0, the input is inputVolts for cycleOnMs and
     * offVolts for cycleOffMs, the cycle starting at each whole multiple of its length.
     */
    public volatile double offVolts = 0;
    public volatile int cycleOnMs = 0;
    public volatile int cycleOffMs = 0;

    /** The meter's own state. */
    public volatile char rangeCode = '1';
    public volatile int timerTicks = 0;
    public volatile boolean timerOn = false;
    public volatile int filterWindow = 0;
    public volatile char adcMode = 'S';
    public volatile boolean gpsOn = true;

    /** Every command line received (without '@' and line end), in order. */
    public final List<String> commands = new CopyOnWriteArrayList<>();

    private Thread streamer;

    public VoltTabMeter(String name, String serial, String firmware) {
        this.name = name;
        this.serial = serial;
        this.firmware = firmware;
    }

    @Override
    protected void handle(String text) {
        int at = text.indexOf('@');
        if (at < 0) {
            return;
        }
        String cmd = text.substring(at + 1);
        while (cmd.endsWith("\0")) {
            cmd = cmd.substring(0, cmd.length() - 1);
        }
        commands.add(cmd);
        Integer missed = unanswered.remove(cmd);
        if (missed != null && missed > 1) {
            unanswered.put(cmd, missed - 1);
        }
        if (!answering || missed != null) {
            return;
        }
        if (cmd.equals(";3")) {
            reply("$;3");
        } else if (cmd.equals("BATT,REQ")) {
            send(concat("$BATT,".getBytes(StandardCharsets.ISO_8859_1), new byte[]{(byte) batteryByte(), '\r', '\n'}));
        } else if (cmd.equals("UNIT,REQ")) {
            reply("$UNIT," + name + "," + serial + "," + firmware + ",B2,M8");
        } else if (cmd.equals("VREF,REQ")) {
            reply("$VREF," + vrefA + "," + vrefB);
        } else if (cmd.startsWith("RNG,") && cmd.length() == 5 && RANGE_CODES.indexOf(cmd.charAt(4)) >= 0) {
            rangeCode = cmd.charAt(4);
            reply("$RANGE," + rangeCode);
        } else if (cmd.equals("TIM,OFF")) {
            timerOn = false;
            reply("$TIMER OFF");
        } else if (cmd.startsWith("TIM,SET,")) {
            try {
                timerTicks = Integer.parseInt(cmd.substring(8), 16);
                reply("$TIMER SET");
            } catch (NumberFormatException ignored) {
            }
        } else if (cmd.equals("TIM,ON")) {
            if (timerTicks > 0) {
                timerOn = true;
                startStreaming();
            }
            reply("$TIMER ON");
        } else if (cmd.startsWith("WIN,")) {
            try {
                filterWindow = Integer.parseInt(cmd.substring(4));
            } catch (NumberFormatException ignored) {
            }
        } else if (cmd.startsWith("ADC,MODE,") && cmd.length() == 10) {
            adcMode = cmd.charAt(9);
        } else if (cmd.startsWith("GPS,")) {
            gpsOn = cmd.endsWith("GPSON");
            reply("$GPS,OK");
        }
        // "I,0,X" (input select) and anything unknown get no reply.
    }

    /** The battery as the meter reports it: cell volts over its ADC full scale, 0-255. */
    public int batteryByte() {
        double fullScale = firmwareAtLeast(2, 13, 22) ? 5.0 : 6.6;
        return (int) Math.max(0, Math.min(255, Math.round(batteryVolts * 255 / fullScale)));
    }

    private boolean firmwareAtLeast(int major, int minor, int patch) {
        String[] p = firmware.split("\\.");
        int[] have = {Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2].replaceAll("r.*", ""))};
        int[] want = {major, minor, patch};
        for (int i = 0; i < 3; i++) {
            if (have[i] != want[i]) {
                return have[i] > want[i];
            }
        }
        return true;
    }

    public double fullScale() {
        return FULL_SCALE[RANGE_CODES.indexOf(rangeCode)];
    }

    private synchronized void startStreaming() {
        if (streamer != null && streamer.isAlive()) {
            return;
        }
        streamer = new Thread(() -> {
            while (timerOn) {
                send(sampleFrame(System.currentTimeMillis()));
                long ms = Math.max(1, Math.round(timerTicks * TICK_MS));
                try {
                    Thread.sleep(ms);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "VoltTabMeter-" + serial);
        streamer.setDaemon(true);
        streamer.start();
    }

    /**
     * One raw '$V' frame: "$V," counter(2) "," value(3) flag "," switchA switchB CR LF. The counter
     * is the time since the last second mark in 1/32.7675 ms; the value is the 24-bit ADC code of
     * the input scaled to the range (full scale = vrefA at the ADC). Binary bytes that would read as
     * '$', CR or LF are moved by one count, since the link frames on them.
     */
    public byte[] sampleFrame(long now) {
        int counter = avoidFraming((int) Math.round((now % 1000) * 32.7675) & 0xFFFF, 2);
        double adcVolts = inputAt(now) / fullScale() * vrefA;
        long raw = Math.round((adcVolts - vrefB) / (2 * (vrefA - vrefB)) * (1 << 24));
        raw = Math.max(0, Math.min((1 << 24) - 1, raw));
        int value = avoidFraming((int) raw, 3);
        return new byte[]{'$', 'V', ',', (byte) (counter >> 8), (byte) counter, ',',
                (byte) (value >> 16), (byte) (value >> 8), (byte) value, 0, ',', 0, 0, '\r', '\n'};
    }

    /** The input voltage at a time, following the interruption cycle when one is set. */
    public double inputAt(long now) {
        int on = cycleOnMs;
        int cycle = on + cycleOffMs;
        return on > 0 && now % cycle >= on ? offVolts : inputVolts;
    }

    private static int avoidFraming(int v, int bytes) {
        while (true) {
            boolean clash = false;
            for (int i = 0; i < bytes; i++) {
                int b = (v >> (8 * i)) & 0xFF;
                if (b == '$' || b == '\r' || b == '\n') {
                    clash = true;
                }
            }
            if (!clash) {
                return v;
            }
            v = v > 0 ? v - 1 : v + 1;
        }
    }

    /**
     * The factory calibration of this meter as the app stores it (CalFactors row): one polynomial
     * per range code digit turning the app's ADC volts back into input volts, and the references.
     */
    public CalibrationData calibrationRecord() {
        CalibrationData data = new CalibrationData();
        data.serialNumber = serial;
        data.tag = name;
        data.note = "factory";
        data.timestamp = new Date();
        for (int i = 0; i < RANGE_CODES.length(); i++) {
            data.coefficients.get(i)[1] = FULL_SCALE[i] / vrefA;
        }
        data.offsets[0] = vrefA;
        data.offsets[1] = vrefB;
        return data;
    }

    /** Stops streaming and forgets any partial line (meter switched off or unplugged). */
    public void powerOff() {
        timerOn = false;
        synchronized (this) {
            line.reset();
        }
    }

    private void reply(String text) {
        send((text + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
    }

    private void send(byte[] bytes) {
        Output o = output;
        if (o != null) {
            o.send(bytes);
        }
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
