/*
 * A checked exception that carries only a message describing the licence failure.
 */
package app.splash;

/**
 * Raised when the licence public key, a licence XML or its signature cannot be loaded or verified.
 */
public class LicenseException extends Exception {
    public LicenseException(String message) {
        super(message);
    }
}
