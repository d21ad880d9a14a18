/**
 * Derives a tile's suit, rank, group and sort key from its id, 1 to 144, and carries raised,
 * concealed and gold flags.
 */
public class Tile {

    public int index;
    public int suit;
    public int rank;
    public int group;
    public boolean raised = false;
    public boolean concealed = false;
    public boolean gold = false;
    public int sortKey;

    public Tile(int id) {
        index = id;
        // map the tile id onto its suit and rank by id range
        int[] thresholds = {0, 36, 72, 108, 136, 144};
        int[] types = {1, 2, 3, 4, 5};
        for (int i = 0; i < types.length; i++) {
            if ((id > thresholds[i]) && (id <= thresholds[(i + 1)])) {
                suit = types[i];
                // Ids 1 to 136 take four per rank and ids 137 to 144 take two per rank. Id 37
                // gives suit 2 rank 1, and id 136 gives suit 4 rank 7, group 10.
                int step = i < 4 ? 4 : 2;
                rank = ((id - thresholds[i] - 1) / step + 1);
                group = suit;
                if (group == 4) {
                    group += rank - 1;
                }
                break;
            }
        }
        // sortKey is 0 to 33 for ids 1 to 136 and 34 to 41 above that.
        if (id <= 136) {
            sortKey = ((id - 1) / 4);
        } else {
            sortKey = (id - 137 + 34);
        }
    }

    public boolean isSameGroup(Tile other) {
        return other.group == group;
    }

    public boolean isHonor() {
        return suit == 5;
    }

    public boolean isSameKind(Object o) {
        return (((Tile) o).group == group) && (((Tile) o).rank == rank);
    }
}
