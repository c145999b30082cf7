package app.constraint;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.mcmiller.sitesurvey.R;

/**
 * Motion attributes read from XML. Alpha starts at 1 and rotation at NaN, so attributes that are
 * absent keep those values.
 */
public final class MotionAttributes {
   public int mode = 0;
   public float alpha = 1.0F;
   public float rotation = Float.NaN;
   public int visibility = 0;

   public final void readAttributes(Context context, AttributeSet attrs) {
      TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.PropertySet);
      int indexCount = array.getIndexCount();

      for(int i = 0; i < indexCount; ++i) {
         int index = array.getIndex(i);
         if (index == 1) {
            this.alpha = array.getFloat(index, this.alpha);
         } else if (index == 0) {
            // The raw XML int is used as an index into ModeLookup.modeValues. A value outside that
            // array throws ArrayIndexOutOfBoundsException.
            this.mode = array.getInt(index, this.mode);
            int[] values = ModeLookup.modeValues;
            this.mode = ModeLookup.modeValues[this.mode];
         } else if (index == 4) {
            this.visibility = array.getInt(index, this.visibility);
         } else if (index == 3) {
            this.rotation = array.getFloat(index, this.rotation);
         }
      }

      // The TypedArray must not be read after recycle, so this stays after the loop.
      array.recycle();
   }
}
