/*
 * Protocol-buffer lite message carrying start and end times and start and end offsets, each
 * tracked by a presence bit. The protobuf runtime calls dynamicMethod to get new instances,
 * builders, the schema description, the default instance and a lazily built shared parser. Static
 * setters mark the field's bit before storing its value.
 */
package codec.timing;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class TimingRecord extends GeneratedMessageLite<TimingRecord, TimingRecordBuilder> {
    /**
     * Volatile so the double-checked locking in dynamicMethod publishes a fully built parser to
     * other threads.
     */
    private static volatile Parser<TimingRecord> parser;
    /**
     * Presence bits: each setter ORs in its own bit, so calling setStartTime and then setEndTime
     * leaves 0b110 = 6.
     */
    private int bitField;
    private int reserved;
    private long startTime;
    private long endTime;
    private long startOffset;
    private long endOffset;
    private static final TimingRecord defaultInstance;

    static {
        defaultInstance = new TimingRecord();
        // Registered by class so the runtime can find this instance when it needs defaults or a
        // schema.
        GeneratedMessageLite.registerDefaultInstance(TimingRecord.class, defaultInstance);
    }

    @Override
    public final Object dynamicMethod(final GeneratedMessageLite.MethodToInvoke methodToInvoke, final Object arg0, final Object arg1) {
        // The table maps the runtime's enum ordinal to a case number here; any value with no
        // matching case falls through to the exception below.
        switch (DispatchTable.methodOrdinals[methodToInvoke.ordinal()]) {
            case 1 -> {
                return new TimingRecord();
            }
            case 2 -> {
                return new TimingRecordBuilder();
            }
            case 3 -> {
                final Object[] objects = {"", "", ValueVerifier.INSTANCE, "", "", "", ""};
                // The object table and the default instance describe the message layout to the
                // runtime for parsing and serializing.
                return newMessageInfo(defaultInstance, "", objects);
            }
            case 4 -> {
                return defaultInstance;
            }
            case 5 -> {
                // Lazily create the shared parser with double-checked locking.
                Object result = parser;
                if (result == null) {
                    synchronized (TimingRecord.class) {
                        result = parser;
                        // The second check under the lock stops two threads that both saw null
                        // from each creating a parser.
                        if (result == null) {
                            result = new GeneratedMessageLite.DefaultInstanceBasedParser<TimingRecord>(defaultInstance);
                            parser = (Parser<TimingRecord>) result;
                        }
                    }
                }
                return result;
            }
            case 6 -> {
                return (byte) 1;
            }
            case 7 -> {
                return null;
            }
        }
        throw new UnsupportedOperationException();
    }

    public static TimingRecordBuilder newBuilder() {
        // Builders start from the default instance, so nothing is marked present until a setter
        // runs.
        return (TimingRecordBuilder) defaultInstance.createBuilder();
    }

    public static void setStartTime(final TimingRecord timingRecord, final long startTime) {
        // The bit is only ever ORed in, so a repeat call keeps it set and just overwrites the
        // value.
        timingRecord.bitField |= 0b10;
        timingRecord.startTime = startTime;
    }

    public static void setEndTime(final TimingRecord timingRecord, final long endTime) {
        timingRecord.bitField |= 0b100;
        timingRecord.endTime = endTime;
    }

    public static void setStartOffset(final TimingRecord timingRecord, final long startOffset) {
        timingRecord.bitField |= 0b1000;
        timingRecord.startOffset = startOffset;
    }

    public static void setEndOffset(final TimingRecord timingRecord, final long endOffset) {
        timingRecord.bitField |= 0b10000;
        timingRecord.endOffset = endOffset;
    }

    public static TimingRecord getDefaultInstance() {
        return defaultInstance;
    }
}
