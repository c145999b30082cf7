/*
 * Stand-in for an iBTVM Bluetooth voltmeter. It reads the app's '@' command sentences (each ends
 * in '*' and a two-hex-digit XOR checksum of the characters between '@' and '*'), drops any whose
 * checksum is wrong, and answers in iBTVM sentences with the same checksum:
 *   @S            -> "@S,IBTVM,<serial>,<fw>,<battery V>,0,GPS ON|GPS OFF,0,GPS=<n>,GLO=<n>,LEAP=<s>"
 *   @R1,<range>   -> "@R1,<range>:" (range select acknowledged)
 *   @I,<ms>,<ac>  -> "@A1,0:" and, for ms > 0, a "@V,<value> V|mV|OVER|-OVER,<ms since second> ms,1,1"
 *                    sample every ms; @I,0,0 or @X stops sampling
 *   @G2 / @G0     -> GPS on (a "@G2" fix sentence each second) / off
 * It keeps its own state (range, sample period, GPS on) and computes each sentence from it and from
 * what the run sets: the input voltage, the battery cell voltage and the GPS position.
 */
package meter;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public class IbtvmMeter extends Meter {
    /** Full scale in volts of each range the app selects with R1 (its short range list). */
    public static final double[] FULL_SCALE = {0.04, 0.4, 5.7, 40, 57, 57, 400, 570, 40, 400};

    public final String serial;
    public final String firmware;

    /** What the run sets. */
    public volatile double inputVolts = 0;
    public volatile double batteryVolts = 3.9;
    public volatile double latitude = 48.1173;
    public volatile double longitude = 11.5167;
    public volatile int leapSeconds = 18;

    /** The meter's own state. */
    public volatile int range = 2;
    public volatile int samplePeriodMs = 0;
    public volatile boolean gpsOn = false;

    /** Every command received with a good checksum (between '@' and '*'), in order. */
    public final List<String> commands = new CopyOnWriteArrayList<>();

    private Thread sampler;
    private Thread gps;

    public IbtvmMeter(String serial, String firmware) {
        this.serial = serial;
        this.firmware = firmware;
    }

    /** XOR of the characters after a leading '@' up to '*', as two upper-case hex digits. */
    public static String checksum(String body) {
        int sum = 0;
        for (char c : body.toCharArray()) {
            sum ^= c;
        }
        return String.format("%02X", sum & 0xFF);
    }

    /** A sentence as the meter sends it: '@', body, '*', checksum (the link adds CR LF). */
    public static String sentence(String body) {
        return "@" + body + "*" + checksum(body);
    }

    @Override
    protected void handle(String text) {
        int at = text.indexOf('@');
        int star = text.lastIndexOf('*');
        if (at < 0 || star < at) {
            return;
        }
        String body = text.substring(at + 1, star);
        if (!checksum(body).equals(text.substring(star + 1))) {
            return;
        }
        commands.add(body);
        String[] f = body.split(",");
        switch (f[0]) {
            case "S":
                send("S,IBTVM," + serial + "," + firmware + "," + String.format(Locale.US, "%.2f V", batteryVolts)
                        + ",0," + (gpsOn ? "GPS ON" : "GPS OFF") + ",0,GPS=7,GLO=3,LEAP=" + leapSeconds);
                break;
            case "R1":
                if (f.length > 1) {
                    range = Integer.parseInt(f[1]);
                    send("R1," + range + ":");
                }
                break;
            case "I":
                if (f.length > 1) {
                    samplePeriodMs = Integer.parseInt(f[1]);
                    send("A1,0:");
                    if (samplePeriodMs > 0) {
                        startSampling();
                    }
                }
                break;
            case "X":
                samplePeriodMs = 0;
                break;
            case "G2":
                gpsOn = true;
                startGps();
                break;
            case "G0":
                gpsOn = false;
                break;
            default:
                break;
        }
    }

    /** One sample sentence for the present input, range and time. */
    public String sample(long now) {
        double v = inputVolts;
        double fullScale = FULL_SCALE[Math.max(0, Math.min(FULL_SCALE.length - 1, range))];
        String value;
        if (v > fullScale * 1.1) {
            value = "OVER";
        } else if (v < -fullScale * 1.1) {
            value = "-OVER";
        } else if (Math.abs(v) < 1) {
            value = String.format(Locale.US, "%.2f mV", v * 1000);
        } else {
            value = String.format(Locale.US, "%.4f V", v);
        }
        return sentence("V," + value + "," + (now % 1000) + " ms,1,1");
    }

    /** One mode-2 fix sentence for the present position and time. */
    public String fix(long now) {
        SimpleDateFormat time = new SimpleDateFormat("HHmmss.00", Locale.US);
        SimpleDateFormat date = new SimpleDateFormat("ddMMyy", Locale.US);
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        date.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date d = new Date(now);
        return sentence("G2," + time.format(d) + "," + date.format(d) + "," + nmea(latitude, 2) + ","
                + (latitude < 0 ? "S" : "N") + "," + nmea(longitude, 3) + "," + (longitude < 0 ? "W" : "E")
                + ",3,1.60,9,0.90,1.20,D3," + leapSeconds);
    }

    private static String nmea(double degrees, int width) {
        double a = Math.abs(degrees);
        int whole = (int) a;
        return String.format(Locale.US, "%0" + width + "d%07.4f", whole, (a - whole) * 60);
    }

    private synchronized void startSampling() {
        if (sampler != null && sampler.isAlive()) {
            return;
        }
        sampler = new Thread(() -> {
            int period;
            while ((period = samplePeriodMs) > 0) {
                sendLine(sample(System.currentTimeMillis()));
                sleep(period);
            }
        }, "IbtvmMeter-samples");
        sampler.setDaemon(true);
        sampler.start();
    }

    private synchronized void startGps() {
        if (gps != null && gps.isAlive()) {
            return;
        }
        gps = new Thread(() -> {
            while (gpsOn) {
                sendLine(fix(System.currentTimeMillis()));
                sleep(1000);
            }
        }, "IbtvmMeter-gps");
        gps.setDaemon(true);
        gps.start();
    }

    /** Switched off: sampling and GPS stop. */
    public void powerOff() {
        samplePeriodMs = 0;
        gpsOn = false;
    }

    private void send(String body) {
        sendLine(sentence(body));
    }

    /** Sends any text as one line; a test may use it to put a damaged sentence on the air. */
    public void sendLine(String text) {
        Output o = output;
        if (o != null) {
            o.send((text + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }
}
