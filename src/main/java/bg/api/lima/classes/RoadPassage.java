/*
 * Serializable road passage with an id, a name and a closed flag, sortable by name.
 */
package bg.api.lima.classes;

import java.io.Serializable;

public class RoadPassage implements Comparable, Serializable {

    private int id;
    private String name;
    private boolean is_closed;

    public RoadPassage(int id, String name, boolean is_closed) {
        this.id = id;
        this.name = name;
        this.is_closed = is_closed;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean is_closed() {
        return is_closed;
    }

    /**
     * Uses case-sensitive String.compareTo, so "Beta" sorts before "alpha" because uppercase
     * letters come first.
     */
    @Override
    public int compareTo(Object another) {
        return this.name.compareTo(((RoadPassage) another).getName());
    }
}
