/*
 * Reads one custom attribute from the XML element at the parser's current position and records it
 * in a map keyed by its name. The styled attributes are read against R.styleable.CustomAttribute:
 * index 0 or 10 supplies the name, and each other handled index supplies a value plus a type code.
 * An entry is made only when both a name and a value turn up. setValue then passes the type code
 * to AttrType.category and stores the value in the one typed field that category selects.
 */
package app.constraint;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.util.Xml;

import java.util.HashMap;

import attr.AttrType;

import com.mcmiller.sitesurvey.R;

import org.xmlpull.v1.XmlPullParser;

/**
 * A typed attribute value read from XML style attributes.
 */
public final class StyleAttribute {

    /**
     * Holds the code chosen in parseAttributes (1 to 8), which setValue passes to
     * AttrType.category to pick the field to fill.
     */
    public int type;
    /**
     * Set only when the name came from index 10; the copying constructor always clears it.
     */
    public boolean explicit;
    public int colorValue;
    public float floatValue;
    public int intValue;
    public boolean boolValue;
    public String stringValue;

    public static void parseAttributes(Context context, XmlPullParser xmlPullParser, HashMap<String, StyleAttribute> map) {
        String string = null;
        Object value = null;
        boolean explicit = false;
        int n = 0;
        final TypedArray obtainStyledAttributes = context.obtainStyledAttributes(Xml.asAttributeSet(xmlPullParser), R.styleable.CustomAttribute);
        // If more than one value index is present, the last one iterated wins both value and n.
        for (int indexCount = obtainStyledAttributes.getIndexCount(), i = 0; i < indexCount; ++i) {
            final int index = obtainStyledAttributes.getIndex(i);
            if (index == 0) {
                string = obtainStyledAttributes.getString(index);
                if (string != null && string.length() > 0) {
                    // Capitalizes only the first character, so "width" becomes "Width"; an empty
                    // string is left as is.
                    string = Character.toUpperCase(string.charAt(0)) + string.substring(1);
                }
            } else if (index == 10) {
                string = obtainStyledAttributes.getString(index);
                // Once set, explicit stays true even if index 0 later replaces the name.
                explicit = true;
            } else if (index == 1) {
                value = obtainStyledAttributes.getBoolean(index, false);
                n = 6;
            } else if (index == 3) {
                value = obtainStyledAttributes.getColor(index, 0);
                n = 3;
            } else if (index == 2) {
                // Indices 3 and 2 both read a color but record different codes, 3 and 4.
                value = obtainStyledAttributes.getColor(index, 0);
                n = 4;
            } else if (index == 7) {
                // getDimension's result is passed to applyDimension as a dip value and so is
                // scaled again by the display density; index 4 below stores getDimension's result
                // as is. Both record code 7.
                value = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, obtainStyledAttributes.getDimension(index, 0.0f), context.getResources().getDisplayMetrics());
                n = 7;
            } else if (index == 4) {
                value = obtainStyledAttributes.getDimension(index, 0.0f);
                n = 7;
            } else if (index == 5) {
                value = obtainStyledAttributes.getFloat(index, Float.NaN);
                n = 2;
            } else if (index == 6) {
                value = obtainStyledAttributes.getInteger(index, -1);
                n = 1;
            } else if (index == 9) {
                value = obtainStyledAttributes.getString(index);
                n = 5;
            } else if (index == 8) {
                // Prefers a resource reference; when the value is not one, getResourceId gives -1
                // and the raw int is read instead, and either is stored under code 8.
                int n3 = obtainStyledAttributes.getResourceId(index, -1);
                if (n3 == -1) {
                    n3 = obtainStyledAttributes.getInt(index, -1);
                }
                value = n3;
                n = 8;
            }
        }
        if (string != null && value != null) {
            // An existing entry with the same name is replaced.
            map.put(string, new StyleAttribute(string, n, value, explicit));
        }
        obtainStyledAttributes.recycle();
    }

    public StyleAttribute(final String s, final int type, final Object o, final boolean explicit) {
        this.type = type;
        this.explicit = explicit;
        // setValue must run after type is assigned, because it switches on it.
        this.setValue(o);
    }

    public StyleAttribute(final StyleAttribute styleAttribute, final Object o) {
        this.type = styleAttribute.type;
        this.explicit = false;
        this.setValue(o);
    }

    public final void setValue(final Object o) {
        // o is unboxed by cast, so it must match the category's field type, or a
        // ClassCastException is thrown; a category outside 0 to 7 stores nothing.
        switch (AttrType.category(this.type)) {
            case 0:
            case 7: {
                this.intValue = (int)o;
                break;
            }
            case 1:
            case 6: {
                this.floatValue = (float)o;
                break;
            }
            case 2:
            case 3: {
                this.colorValue = (int)o;
                break;
            }
            case 4: {
                this.stringValue = (String)o;
                break;
            }
            case 5: {
                this.boolValue = (boolean)o;
                break;
            }
        }
    }

}
