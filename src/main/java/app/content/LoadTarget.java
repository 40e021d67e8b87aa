package app.content;

/**
 * Identifies a resource: its id, the database level it lives in (an id of a kind 7 database, or
 * -1 / -2 for the kind 1 / kind 5 databases) and its kind (0 bitmap, 1 audio, 2 text, ...).
 * Used as a map key, so equality covers all three fields.
 */
public class LoadTarget {
    /**
     * The fields are final, so a key's hash cannot change while it sits in a map.
     */
    private final long id;
    private final int level;
    private final int kind;

    public LoadTarget(long id, int level, int kind) {
        this.id = id;
        this.level = level;
        this.kind = kind;
    }

    public long getId() {
        return id;
    }

    public int getLevel() {
        return level;
    }

    public int getKind() {
        return kind;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LoadTarget)) {
            return false;
        }
        LoadTarget other = (LoadTarget) o;
        return id == other.id && level == other.level && kind == other.kind;
    }

    @Override
    public int hashCode() {
        // Folds both halves of the long id, then mixes in level and kind, matching equals. For
        // example, id 1, level -1 and kind 0 give 31 * (31 * 1 - 1) + 0 = 930.
        return (31 * (31 * (int) (id ^ (id >>> 32)) + level)) + kind;
    }

    @Override
    public String toString() {
        return "LoadTarget{id=" + id + ", level=" + level + ", kind=" + kind + "}";
    }
}
