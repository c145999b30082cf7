/*
 * Order matters: XML values 0, 1 and 2 give VISIBLE, INVISIBLE and GONE, because PropertySet uses
 * the raw attribute int as the index.
 */
package app.constraint;

import android.view.View;

/**
 * Maps the XML visibility enum (visible, invisible, gone) to View visibility values.
 */
public final class ModeLookup {
    public static final int[] modeValues = {View.VISIBLE, View.INVISIBLE, View.GONE};
}
