/*
 * Builder for TimingRecord, seeded from the shared default instance so each build starts with no
 * presence bits set.
 */
package codec.timing;

import com.google.protobuf.GeneratedMessageLite;

public final class TimingRecordBuilder extends GeneratedMessageLite.Builder<TimingRecord, TimingRecordBuilder> {
    public TimingRecordBuilder() {
        super(TimingRecord.getDefaultInstance());
    }
}
