/*
 * Names seven chip families as constants with no fields or behavior.
 */
package ftdi;

public enum ChipType {
    TYPE_BM,
    TYPE_AM,
    TYPE_2232C,
    TYPE_R,
    TYPE_2232H,
    TYPE_4232H,
    TYPE_FTX;

    private ChipType() {
    }
}
