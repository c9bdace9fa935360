package org.mivaza.microutils.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import org.mivaza.microutils.ResourceIds;
import org.mivaza.microutils.spinner.ItemAdapter;
import org.mivaza.microutils.spinner.NamedItem;

/**
 * Static helpers that find views by id in an activity or a view. Each throws if the id is absent
 * or the view has a different type than the cast expects.
 */
public final class ViewUtils {

    /* Public and static methods */
    
    public static void hideView(Activity window, int id) {
        (window.findViewById( id )).setVisibility( View.GONE );
    }
    
    public static void setImageResource(Activity window, int resource, int id) {
        ((ImageView) window.findViewById( id )).setImageResource( resource );
    }
    
    public static void setViewEnabled(Activity window, int id, boolean enabled) {
        (window.findViewById( id )).setEnabled( enabled );
    }
    
    /**
     * id is the NamedItem key to select, and rid is the spinner's view id.
     */
    public static void selectSpinnerItemById(Activity window, long id, int rid) {
        selectSpinnerItemById( (Spinner) window.findViewById(rid), id );
    }
    
    public static void selectSpinnerItem(Activity window, String id, int rid) {
        selectSpinnerItem( (Spinner) window.findViewById(rid), id );
    }

    /**
     * Sets no listener and no preselection.
     */
    public static void setSpinnerItems(Activity window, String[] items, int rid) {
        setSpinnerItems(window, items, rid, null);
    }
    
    public static void setSpinnerItems(Activity window, String[] items, int rid, 
            AdapterView.OnItemSelectedListener listener) {
        setSpinnerItems(window, items, rid, listener, -1);
    }
    
    /**
     * A selection of -1 or lower leaves the spinner's own default selection.
     */
    public static void setSpinnerItems(Activity window, String[] items, int rid,
            AdapterView.OnItemSelectedListener listener, int selection) {
        // Create an ArrayAdapter using the list items
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
            window, android.R.layout.simple_spinner_item, items);
        
        // This is used to choose a list item, inflate a list of them and return the one selected
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Add the adapter to the spinner and set a listener
        Spinner spinner = (Spinner) window.findViewById(rid);
        spinner.setAdapter( adapter );
        // A null listener clears any earlier one. The listener is attached before setSelection, so
        // it may be notified of the preselected item.
        spinner.setOnItemSelectedListener( listener );
        
        // Preselect the requested item, if any
        if (selection > -1) {
            spinner.setSelection(selection);
        }
    }

    public static void setSpinnerPairs(Activity window, NamedItem[] items, int rid,
                                       AdapterView.OnItemSelectedListener listener) {
        setSpinnerPairs(window, items, rid, listener, -1);
    }
    
    /**
     * Uses ResourceIds layouts, whereas the View overload uses the platform layouts. Either must
     * have a TextView root, because ItemAdapter casts its rows.
     */
    public static void setSpinnerPairs(Activity window, NamedItem[] items, int rid,
                                       AdapterView.OnItemSelectedListener listener, int selection) {
        // Create an ArrayAdapter using the list items
        ItemAdapter adapter = new ItemAdapter(window, ResourceIds.layout.simple_spinner_item, items);
        
        // This is used to choose a list item, inflate a list of them and return the one selected
        adapter.setDropDownViewResource(ResourceIds.layout.simple_spinner_dropdown_item);

        // Add the adapter to the spinner and set a listener
        Spinner spinner = (Spinner) window.findViewById(rid);
        spinner.setAdapter( adapter );
        spinner.setOnItemSelectedListener( listener );
        
        // Preselect the requested item, if any
        if ( selection > -1 ) {
            spinner.setSelection( selection );
        }
    }

    /**
     * GONE removes the view from layout. setViewInvisible keeps its space.
     */
    public static void hideView(View view, int id) {
        (view.findViewById( id )).setVisibility( View.GONE );
    }
    
    public static void setImageResource(View view, int resource, int id) {
        ((ImageView) view.findViewById( id )).setImageResource( resource );
    }

    public static void setImageBitmap(View view, Bitmap bm, int id) {
        ((ImageView) view.findViewById( id )).setImageBitmap( bm );
    }


    public static void setSpinnerItems(View view, String[] items, int rid,
            AdapterView.OnItemSelectedListener listener, int selection) {
        // Create an ArrayAdapter using the list items
        ArrayAdapter<String> adapter = new ArrayAdapter<String>( view.getContext(),
            android.R.layout.simple_spinner_item, items);
        
        // This is used to choose a list item, inflate a list of them and return the one selected
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Add the adapter to the spinner and set a listener
        Spinner spinner = (Spinner) view.findViewById(rid);
        spinner.setAdapter( adapter );
        spinner.setOnItemSelectedListener( listener );
        
        // Preselect the requested item, if any
        if (selection > -1) {
            spinner.setSelection(selection);
        }
    }
    
    public static void setSpinnerItemByValue(View view, String[] items, int rid,
			AdapterView.OnItemSelectedListener listener, String value) {
    	// First match wins. If the value is not found, the index stays -1 and nothing is
    	// preselected. A null value throws NullPointerException.
    	int index = -1;
    	
    	int i = 0, s = items.length;
    	for ( ; i < s; ++i ) {
    		if ( value.equals( items[i] ) ) {
    			index = i;
    			break;
    		}
    	}
    	
    	setSpinnerItems(view, items, rid, listener, index);
	}

    public static void setSpinnerPairs(View view, NamedItem[] items, int rid,
            AdapterView.OnItemSelectedListener listener) {
        setSpinnerPairs(view, items, rid, listener, -1);
    }
    
    /**
     * Same as the Activity overload, but with android.R layouts and the view's context.
     */
    public static void setSpinnerPairs(View view, NamedItem[] items, int rid,
    									 AdapterView.OnItemSelectedListener listener, int selection) {
        // Create an ArrayAdapter using the list items
        ItemAdapter adapter = new ItemAdapter(view.getContext(),
            android.R.layout.simple_spinner_item, items);
        
        // This is used to choose a list item, inflate a list of them and return the one selected
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Add the adapter to the spinner and set a listener
        Spinner spinner = (Spinner) view.findViewById(rid);
        spinner.setAdapter( adapter );
        spinner.setOnItemSelectedListener( listener );
        
        // Preselect the requested item, if any
        if ( selection > -1 ) {
            spinner.setSelection( selection );
        }
    }
    
    /**
     * Only NamedItem entries are compared, by key, and the first match is selected. With no match,
     * index ends at count and the current selection stays unchanged.
     */
    public static void selectSpinnerItemById(Spinner spinner, long id) {
        int count = spinner.getCount();
        if ( count == 0 ) {
            return;
        }
        
        int index;
        
        for (index = 0; index < count; index++) {
            Object obj = spinner.getItemAtPosition(index);
            if ( (obj instanceof NamedItem) ) {
                if ( ((NamedItem) obj).getFirst() == id) {
                    break;
                }
            }
        }
        
        if ( index == count ) {
            return;
        }

        spinner.setSelection(index);
    }
    
    public static void selectSpinnerItem(Spinner spinner, String text) {
        int count = spinner.getCount();
        if ( count == 0 ) {
            return;
        }
        
        int index;
        
        // Relies on each item's equals: String items match exactly, and NamedItem items match on
        // their label. A null item throws NullPointerException.
        for ( index = 0; index < count && !spinner.getItemAtPosition(index).equals( text ); index++) {
        }
        
        if ( index == count ) {
            return;
        }

        spinner.setSelection(index);
    }
    
    /**
     * INVISIBLE keeps the view's space in the layout, unlike hideView.
     */
    public static void setViewInvisible(Activity window, int id) {
        (window.findViewById( id )).setVisibility( View.INVISIBLE );
    }
    
    public static void setViewVisible(View view, int id) {        
        (view.findViewById( id )).setVisibility( View.VISIBLE );
    }
    
    public static void setViewVisible(Activity window, int id) {
        (window.findViewById( id )).setVisibility( View.VISIBLE );
    }
    
    public static void enableView(Activity window, int id) {
        setViewEnabled(window, id, true);
    }
    
    public static void disableView(Activity window, int id) {
        setViewEnabled(window, id, false);
    }
    
    /**
     * Returns -1 (AdapterView.INVALID_POSITION) when nothing is selected.
     */
    public static int getSelectedPosition(Activity window, int id) {
        return ((Spinner) window.findViewById(id)).getSelectedItemPosition();
    }    
    
    /**
     * Returns null when nothing is selected.
     */
    public static Object getSelectedItem(Activity window, int id) {
        return ((Spinner) window.findViewById(id)).getSelectedItem();
    }    
}
