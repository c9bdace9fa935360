package org.mivaza.microutils.spinner;

/**
 * Pairs a numeric key with a label. toString returns the label, which the spinner adapters
 * display.
 */
public class NamedItem extends Pair<Long, String> {

    /**
     * Default Constructor for NamedItem class
     */
    public NamedItem() {
        this(-1L, "");
    }

    /**
     * Constructor for NamedItem class
     * @param key a numeric key
     * @param value a string value
     */
    public NamedItem(long key, String value) {
        super(key, value);
    }

    @Override
    public boolean equals(Object object) {
        if ( object == null ) {
            return false;
        }

        // Compares the label with the other object itself, so a NamedItem equals a String holding
        // the same label. ViewUtils.selectSpinnerItem depends on this. Another NamedItem is
        // compared by its label too.
        if ( object instanceof NamedItem ) {
            return second.equals(((NamedItem) object).second);
        }
        return second.equals(object);
    }

    @Override
    public int hashCode() {
        return second.hashCode();
    }

    @Override
    public String toString() {
        return second;
    }
}
