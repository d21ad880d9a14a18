/*
 * A Vector of tiles. copy makes a shallow copy in the same order, and removeAll drops the first
 * equal element for each given tile and returns this list.
 */
import java.util.Vector;

public class TileList extends Vector {

    public TileList removeAll(TileList tiles) {
        for (int i = 0; i < tiles.size(); i++) {
            removeElement(tiles.elementAt(i));
        }
        return this;
    }

    public TileList copy() {
        TileList clone = new TileList();
        for (int i = 0; i < size(); i++) {
            clone.addElement(elementAt(i));
        }
        return clone;
    }
}
