package app.survey;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Both kinds behave the same. An edit is kept only if the resulting text parses as an int from 0
 * to 20.
 */
public final class RangeInputFilter implements InputFilter {
    public final Object target;
    public final int kind;

    public RangeInputFilter (Object t, int k) {
        kind = k;
        target = t;
    }

    public final boolean inRange (int a, int b, int c) {
        switch (kind) {
            case 0:
                // Bounds may come in either order and are inclusive. For example, inRange(20, 0,
                // 5) and inRange(0, 20, 20) are both true.
                return b > a ? c >= a && c <= b : c >= b && c <= a;

            default:
                return b > a ? c >= a && c <= b : c >= b && c <= a;
        }
    }

    @Override
    public final CharSequence filter (CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Returning this empty string rejects the edit. Returning null keeps it unchanged.
        String prohibited = "";

        switch (kind) {
            case 0:
                try {
                    // Build the text as it would be after the edit:
                    String newVal = dest.toString().substring (0, dstart)
                            + source.subSequence(start, end)
                            + dest.toString().substring (dend);

                    // Text that does not parse, such as an empty field or a lone sign, is
                    // rejected.
                    int input = Integer.parseInt(newVal);
                    if (inRange(0, 20, input)) {
                        return null;
                    }
                } catch (NumberFormatException nfe) {
                    // NOOP; input is empty so we do not have anything we could parse
                }
                return prohibited;

            default:
                // Test value for acceptable inputs:
                try {
                    // Build the text as it would be after the edit:
                    String newVal = dest.toString().substring(0, dstart)
                            + source.subSequence(start, end)
                            + dest.toString().substring(dend);

                    int input = Integer.parseInt(newVal);
                    if (inRange(0, 20, input)) {
                        return null;
                    }
                } catch (NumberFormatException nfe) {
                    // NOOP; input is empty so we do not have anything we could parse
                }
                return prohibited;
        }
    }
}
// End of RangeInputFilter class
//********************************************************************
