package app.bluetooth;

import app.math.Result;

/**
 * Type 13: the iBTVM "@R2" reply that ends its range list.
 */
public final class RangeDoneResult extends Result {
    public RangeDoneResult() {
        super(13);
    }
}
