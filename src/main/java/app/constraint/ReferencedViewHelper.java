/*
 * Lets a ConstraintLayout helper pass its own visibility and elevation on to the views it
 * references. init reads two switches from the layout attributes. On attach to a ConstraintLayout
 * parent, each referenced view found by id takes the helper's visibility and gains its elevation
 * as extra translation Z. Later setVisibility and setElevation calls, and every pre-layout pass,
 * hand the parent to applyLayoutFeatures instead. Subclasses only supply applyLayout.
 */
package app.constraint;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import androidx.constraintlayout.widget.ConstraintHelper;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.mcmiller.sitesurvey.R;

public abstract class ReferencedViewHelper extends ConstraintHelper {
   /**
    * Both flags start false and only init switches them on, so a helper declared without the
    * attributes leaves its views alone on attach.
    */
   public boolean useElevation = false;
   public boolean useVisibility = false;

   public ReferencedViewHelper(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   @Override
   public final void updatePreLayout(ConstraintLayout layout) {
      // Declared final, so every subclass re-applies the shared features before each layout pass.
      this.applyLayoutFeatures(layout);
   }

   @Override
   public void init(AttributeSet attrs) {
      super.init(attrs);
      if (attrs != null) {
         TypedArray array = this.getContext().obtainStyledAttributes(attrs, R.styleable.ConstraintLayout_Layout);
         int indexCount = array.getIndexCount();

         for(int i = 0; i < indexCount; ++i) {
            int index = array.getIndex(i);
            // Only the presence of these two attribute indices matters; their values are never
            // read.
            if (index == 6) {
               this.useVisibility = true;
            } else if (index == 22) {
               this.useElevation = true;
            }
         }

         // Releases the TypedArray once both indices are checked; it must not be read after this.
         array.recycle();
      }

   }

   public abstract void applyLayout(androidx.constraintlayout.core.widgets.VirtualLayout layoutState, int widthSpec, int heightSpec);

   @Override
   public final void onAttachedToWindow() {
      super.onAttachedToWindow();
      if (this.useVisibility || this.useElevation) {
         ViewParent parent = this.getParent();
         if (parent instanceof ConstraintLayout) {
            ConstraintLayout layout = (ConstraintLayout)parent;
            int visibility = this.getVisibility();
            float elevation = this.getElevation();

            // Only the first mCount entries of mIds are live, and ids with no matching child in
            // the parent are skipped.
            for(int i = 0; i < this.mCount; ++i) {
               View view = layout.getViewById(this.mIds[i]);
               if (view != null) {
                  if (this.useVisibility) {
                     view.setVisibility(visibility);
                  }

                  // Elevation is added to the view's current translationZ, so a view at 2 with
                  // helper elevation 4 ends at 6; zero or negative elevation changes nothing.
                  if (this.useElevation && elevation > 0.0F) {
                     view.setTranslationZ(view.getTranslationZ() + elevation);
                  }
               }
            }
         }
      }

   }

   @Override
   public void setElevation(float elevation) {
      super.setElevation(elevation);
      ViewParent parent = this.getParent();
      if (parent != null && parent instanceof ConstraintLayout) {
         this.applyLayoutFeatures((ConstraintLayout)parent);
      }

   }

   @Override
   public void setVisibility(int visibility) {
      super.setVisibility(visibility);
      ViewParent parent = this.getParent();
      if (parent != null && parent instanceof ConstraintLayout) {
         this.applyLayoutFeatures((ConstraintLayout)parent);
      }

   }
}
