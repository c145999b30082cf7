/*
 * Static helpers for building and logging meter messages. They compute an XOR checksum over a
 * sentence body, frame a command with that checksum, and dump byte blocks as spaced hex text.
 */
package common;

import java.nio.charset.StandardCharsets;

/**
 * Static helpers of the meter protocol: the NMEA-style checksum, iBTVM command frames, and hex
 * text for the log.
 */
public final class MeterProtocol {

    private MeterProtocol() {
    }

    /**
     * XOR of the characters after a leading '@' or '$' up to '*' (or the end), as two upper-case
     * hex digits. For "@V,1.234 V*xx" the characters "V,1.234 V" are summed.
     */
    public static String checksum(String sentence) {
        // Only one leading marker character is skipped.
        int start = sentence.startsWith("@") || sentence.startsWith("$") ? 1 : 0;
        int end = sentence.indexOf('*');
        if (end < 0) {
            end = sentence.length();
        }
        int sum = 0;
        for (int i = start; i < end; i++) {
            // Characters above 0xFF also change the high bits, which the final mask discards.
            sum ^= sentence.charAt(i);
        }
        // Masking to one byte always gives two hex digits, so a sum of 0x5 prints as "05".
        return String.format("%02X", sum & 0xFF);
    }

    /** An iBTVM command frame: '@', the command, '*', its checksum, CR LF. */
    public static byte[] encodeCommand(String command) {
        // The checksum covers the bare command, so a '*' inside the command cuts the sum short.
        // ISO-8859-1 writes one byte per char and turns chars above 0xFF into '?'.
        return ("@" + command + "*" + checksum(command) + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
    }

    /** The first length bytes as hex pairs separated by spaces. */
    public static String formatBytes(byte[] data, int length) {
        StringBuilder sb = new StringBuilder();
        // Stops at the shorter of length and the array, so a length past the end does not throw,
        // and a zero or negative length gives "".
        for (int i = 0; i < length && i < data.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }

    /** Hex text of the first count bytes of a received block, for the log. */
    public static String processBytes(byte[] data, int count) {
        return formatBytes(data, count);
    }
}
