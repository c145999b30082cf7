package codec.timing;

/**
 * The parser built from a message's default instance.
 */
public final class DefaultMessageParser implements MessageParser {
}
