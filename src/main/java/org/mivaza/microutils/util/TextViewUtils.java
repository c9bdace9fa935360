package org.mivaza.microutils.util;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

/**
 * TextView utils
 */
public final class TextViewUtils {

    /* Public and static methods */
    
    
    /**
     * Returns a TextView's text property
     * @param window the containing activity
     * @param id a resourceID id
     * @return a string
     */
    public static String getText(Activity window, int id) {
        // findViewById returns null for an id not in the hierarchy, which throws
        // NullPointerException here. A view that is not a TextView throws ClassCastException. The
        // same holds for every method in this class.
        return ((TextView) window.findViewById(id)).getText().toString();
    }

    /**
     * Update the value of a text label with a decimal value
     * @param window the containing activity
     * @param id a resourceID id
     * @param value a decimal number
     */
    public static void setDecimalText(Activity window, double value, int id) {
        // The value comes before the id here, unlike the other helpers' parameter names suggest.
        TextView t = (TextView) window.findViewById( id );
        // Shown with two fixed decimals in the default locale.
        t.setText( StringUtils.formatNumber(value) );
    }
    
    /**
     * Update the value of a text label with an integer value
     * @param window the containing activity
     * @param id a resourceID id
     * @param value an integer number
     */
    public static void setIntText(Activity window, int value, int id) {
        TextView t = (TextView) window.findViewById( id );
        // Plain decimal digits with no grouping: 1234 gives "1234".
        t.setText( String.valueOf( value ) );
    }
    
    /**
     * Update the value of a text label with a string value
     * @param window the containing activity
     * @param id a resourceID id
     * @param value a string value
     */
    public static void setText(Activity window, String value, int id) {
        ((TextView) window.findViewById( id )).setText( value );
    }

    /**
     * Update the value of a text label with an integer value
     * @param view the containing view
     * @param id a resourceID id
     * @param value an integer number
     */
    public static void setIntText(View view, int value, int id) {
        // The View overloads search only that view and its descendants.
        TextView t = (TextView) view.findViewById( id );
        t.setText( String.valueOf( value ) );
    }

    /**
     * Update the value of a text label with a string value
     * @param view the containing view
     * @param id a resourceID id
     * @param value a string value
     */
    public static void setText(View view, String value, int id) {
        ((TextView) view.findViewById( id )).setText( value );
    }
    
    /**
     * Update the color of a text label
     * @param window the containing activity
     * @param id a resourceID id
     * @param color a color value
     */
    public static void setTextColor(Activity window, int color, int id) {
        ((TextView) window.findViewById( id )).setTextColor( color );
    }
    
    /**
     * Update the color of a text label
     * @param view containing view
     * @param id a resourceID id
     * @param color a color value
     */
    public static void setTextColor(View view, int color, int id) {
        ((TextView) view.findViewById( id )).setTextColor( color );
    }    
}
