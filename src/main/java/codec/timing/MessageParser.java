package codec.timing;

/**
 * Parses a lite message.
 */
public interface MessageParser {
}
