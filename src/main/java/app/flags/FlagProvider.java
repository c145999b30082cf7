package app.flags;

import android.os.IInterface;

/**
 * FlagProvider is a service implemented by providers of flag values.
 */
public interface FlagProvider extends IInterface {
    /**
     * Initializes the provider.
     */
    void init(final app.binder.ObjectWrapper callback);

    /**
     * Returns the integer value of the flag specified by key.
     *
     * @param key          The flag name.
     * @param defaultValue The default value for the flag.
     * @param spaceId      Namespace for the flag.
     * @return Integer value of the flag
     */
    int getIntFlagValue(final String key, final int defaultValue, final int spaceId);

    /**
     * Returns the long value of the flag specified by key.
     *
     * @param key          The flag name.
     * @param defaultValue The default value for the flag.
     * @param spaceId      Namespace for the flag.
     * @return Long value of the flag.
     */
    long getLongFlagValue(final String key, final long defaultValue, final int spaceId);

    /**
     * Returns the string value of the flag specified by key.
     *
     * @param key          The flag name.
     * @param defaultValue The default value for the flag.
     * @param spaceId      Namespace for the flag.
     * @return String value of the flag.
     */
    String getStringFlagValue(final String key, final String defaultValue, final int spaceId);

    /**
     * Returns the boolean value of the flag specified by key.
     *
     * @param key          The flag name.
     * @param defaultValue Default value for the flag.
     * @param spaceId      Namespace for the flag.
     * @return Boolean value of the flag
     */
    boolean getBooleanFlagValue(final String key, final boolean defaultValue, final int spaceId);
}
