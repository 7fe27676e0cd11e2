package theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import de.meltefen.boatspeed.R;

/**
 * Applies a theme read from XML attributes to a context.
 * <p>
 * If the attributes or the default style of a view name a theme overlay, the context is
 * wrapped in a {@link ContextThemeWrapper} with that overlay, and a theme given in the attributes
 * is applied on top of it.
 */
public class ThemeStyles {
    /**
     * Theme attributes read by {@link #resolveThemeStyle(Context, AttributeSet)}. The order
     * must match the indices used there.
     */
    private static final int[] themeAttrs = {android.R.attr.theme, R.attr.theme};
    /**
     * Read by readStyleAttr at index 0, so it must stay a single-entry array or the index there
     * must change.
     */
    private static final int[] styleAttrs = {R.attr.materialThemeOverlay};

    
    /**
     * Get the theme from XML attributes, preferring android:theme over the second theme attribute.
     * 
     * @param c The context to read the attributes with.
     * @param a XML attributes to analyze for a theme.
     * @return The theme resource id, or 0 if none is set.
     */

    private static int resolveThemeStyle (Context c, AttributeSet a) {
        // Both attributes are read in one call, so the order of themeAttrs decides which index is
        // android:theme.
        TypedArray styledAttributes = c.obtainStyledAttributes(a, themeAttrs);
        int theme = styledAttributes.getResourceId(0, 0);
        int style = styledAttributes.getResourceId(1, 0);
        // Both ids are read before recycling because the TypedArray must not be used after
        // recycle.
        styledAttributes.recycle();
        return (theme == 0) ? style : theme;
    }
    
    private static int readStyleAttr (Context c, AttributeSet a, int scope, int resId) {
        // The view's default style attribute and resource are passed on, so the overlay can come
        // from the view's default style when the XML attributes do not set it.
        TypedArray styledAttributes = c.obtainStyledAttributes(a, styleAttrs, scope, resId);
        int theme = styledAttributes.getResourceId(0, 0);
        styledAttributes.recycle();
        return theme;
    }



    /**
     * Applies styles and theme from attributes to a new context.
     *
     *
     * @param current The context to read the theme from
     * @param attrs XML attributes to read the theming attrs from
     * @param defStyleAttr The default style attribute provided by the view
     * @param defStyleRes  The default style resource provided by the view
     * @return A new ContextThemeWrapper with the theme applied, or the given context if no new one is needed
     */
    public static Context wrapWithStyle (Context current, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int current_style = readStyleAttr(current, attrs, defStyleAttr, defStyleRes);
        // No new wrapper is made when current is already a ContextThemeWrapper whose getThemeResId()
        // equals the overlay, so repeated calls do not stack identical wrappers.
        boolean GENERATE_NEW_STYLED_CONTEXT = !(current instanceof ContextThemeWrapper) || ((ContextThemeWrapper) current).getThemeResId() != current_style;

        // An overlay id of 0 means none; the attribute theme is then ignored as well and current
        // is returned unchanged.
        if(current_style != 0 && GENERATE_NEW_STYLED_CONTEXT) {
            ContextThemeWrapper themeStyled = new ContextThemeWrapper(current, current_style);

            int deltaTheme = resolveThemeStyle(current, attrs);

            if (deltaTheme != 0) {
                // With force set to true, the attribute theme replaces values the overlay already
                // set.
                themeStyled.getTheme().applyStyle(deltaTheme, true);
            }

            return themeStyled;
        } else {
            return current;
        }
    }
}
