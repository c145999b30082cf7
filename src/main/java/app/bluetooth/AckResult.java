/*
 * A Result that carries only type code 12, set through the superclass constructor.
 */
package app.bluetooth;

import app.math.Result;

/**
 * Type 12: an iBTVM "@A1" command acknowledgement.
 */
public final class AckResult extends Result {
    public AckResult() {
        super(12);
    }
}
