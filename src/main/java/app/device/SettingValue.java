package app.device;

/**
 * Holds a key, its priority and whether it is enabled.
 */
public final class SettingValue {
    public boolean enabled;
    public String key;
    public int priority;

    /**
     * New settings start enabled, with no key and priority 0.
     */
    public SettingValue() {
        key = null;
        priority = 0;
        enabled = true;
    }
}
