/*
 * Reads the PropertySet styleable attributes into four fields, one per recognised index. A field
 * whose attribute is absent is left alone, and an attribute at index 2 or at any unlisted index is
 * skipped. Only the visibility value goes through a lookup table. Alpha, progress and
 * visibilityMode are stored as read.
 */
package app.constraint;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.mcmiller.sitesurvey.R;

/**
 * A view's property set read from XML: viewVisibility, alpha, progress and visibilityMode. Alpha
 * starts at 1 and progress at NaN, so attributes that are absent keep those values.
 */
public final class PropertySet {
   /**
    * 0 matches View.VISIBLE, so a view starts out visible.
    */
   public int viewVisibility = 0;
   public float alpha = 1.0F;
   public float progress = Float.NaN;
   public int visibilityMode = 0;

   public final void readAttributes(Context context, AttributeSet attrs) {
      TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.PropertySet);
      int indexCount = array.getIndexCount();

      for(int i = 0; i < indexCount; ++i) {
         // getIndex gives the styleable index of the i-th attribute actually set, so the loop only
         // visits attributes present in XML.
         int index = array.getIndex(i);
         if (index == 1) {
            // The current value is passed as the default, so a value that cannot be read keeps 1.
            this.alpha = array.getFloat(index, this.alpha);
         } else if (index == 0) {
            // The raw XML int is used as an index into ModeLookup.modeValues. A value outside that
            // array throws ArrayIndexOutOfBoundsException.
            this.viewVisibility = array.getInt(index, this.viewVisibility);
            this.viewVisibility = ModeLookup.modeValues[this.viewVisibility];
         } else if (index == 4) {
            // visibilityMode is stored raw, with no lookup.
            this.visibilityMode = array.getInt(index, this.visibilityMode);
         } else if (index == 3) {
            this.progress = array.getFloat(index, this.progress);
         }
      }

      // The TypedArray must not be read after recycle, so this stays after the loop.
      array.recycle();
   }
}
