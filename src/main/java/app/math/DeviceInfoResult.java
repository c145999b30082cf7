/*
 * A result of type 3 that describes one device. kind is fixed at construction, and serial and
 * firmware hold the placeholders "sn" and "fn" until set. The info JSON collects key/value pairs,
 * and keys records each key in first-insertion order.
 */
package app.math;

import java.util.ArrayList;

import org.json.JSONObject;

public final class DeviceInfoResult extends Result
{

    public final String kind;
    public final ArrayList keys = new ArrayList();
    public String serial;
    public String firmware;
    public final JSONObject info = new JSONObject();

    public DeviceInfoResult(String name)
    {
        super(3);
        serial = "sn";
        firmware = "fn";
        kind = name;
    }

    public final void putInfo(String key, String value)
    {
        try
        {
            info.put(key, value);
            // Putting an existing key replaces its value but keeps its place in keys. If put
            // throws, keys is left unchanged.
            if (!keys.contains(key))
                keys.add(key);
        }
        catch (Exception exception) { }
    }

    public final String toString()
    {
        // Shows only serial and firmware; kind and info are left out.
        return new StringBuilder("DeviceInfoResult{serial='").append(serial).append('\'').append(", firmware='").append(firmware).append('\'').append('}').toString();
    }
}
