package org.mivaza.microutils.spinner;

/**
 * Two values kept together, such as a key and its label.
 */
public class Pair<F, S> {

    protected final F first;
    protected final S second;

    /**
     * Constructor for Pair class
     * @param first the first value
     * @param second the second value
     */
    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    /**
     * @return the first value
     */
    public F getFirst() {
        return first;
    }
}
