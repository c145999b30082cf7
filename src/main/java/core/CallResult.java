/*
 * Mutable pair of a success flag and a message, starting as failure with empty text.
 */
package core;

/**
 * Result of the last licence server call in LicenseManager: whether it succeeded and the message
 * to show for it.
 */
public class CallResult {
    public boolean success = false;
    public String message = "";
}
