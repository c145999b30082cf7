/*
 * Lets a ViewGroup's direct children be faded together as one float value. set stores the value in
 * a view tag and copies it to each child's alpha, and get reads the tag back. The shared INSTANCE
 * can be handed to anything that animates a Property.
 */
package app.animation;

import android.util.Property;
import android.view.ViewGroup;

import com.mcmiller.sitesurvey.R;

public final class ChildrenAlphaProperty extends Property
{
    public static final ChildrenAlphaProperty INSTANCE = new ChildrenAlphaProperty();

    public ChildrenAlphaProperty()
    {
        super(Float.class, "childrenAlpha");
    }

    public final Object get(Object obj)
    {
        ViewGroup view = (ViewGroup) obj;
        Float f = (Float) view.getTag(R.id.mtrl_internal_children_alpha_tag);
        if (f != null)
            return f;
        // With no tag stored, the view has never been set through this property, so it reports
        // fully opaque.
        return Float.valueOf(1.0f);

    }

    public final void set(Object obj, Object obj2)
    {
        ViewGroup view = (ViewGroup) obj;
        float f = (Float) obj2;
        // The tag keeps the last value. Only children present at this moment get the alpha, so
        // children added later keep their own alpha until the next set.
        view.setTag(R.id.mtrl_internal_children_alpha_tag, Float.valueOf(f));
        int childCount = view.getChildCount();
        for (int i = 0; i < childCount; i++)
        {
            view.getChildAt(i).setAlpha(f);
        }
    }
}
