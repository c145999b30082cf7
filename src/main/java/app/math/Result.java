/*
 * Base for the result classes. type is an integer tag that each subclass passes in: 0 battery, 1
 * location, 2 measurement, 3 device info. It is public and can be changed later.
 */
package app.math;

public abstract class Result
{

    public Result(int i)
    {
        type = i;
    }

    public int type;
}
