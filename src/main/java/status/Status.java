package status;

/** A status with the level that decides which status replaces which. */
public abstract class Status {
    private final int level;

    protected Status(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
