package codec.timing;

/**
 * Base of the lite message builders: holds the message's default instance.
 */
public abstract class MessageBuilderBase {
    public final MessageBase defaultInstance;

    public MessageBuilderBase(MessageBase defaultInstance) {
        this.defaultInstance = defaultInstance;
    }
}
