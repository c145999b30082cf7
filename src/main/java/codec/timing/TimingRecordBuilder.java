package codec.timing;

public final class TimingRecordBuilder extends MessageBuilderBase {
    public TimingRecordBuilder() {
        super(TimingRecord.getDefaultInstance());
    }
}
