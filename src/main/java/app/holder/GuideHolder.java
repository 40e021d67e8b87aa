package app.holder;

/**
 * Counts the references to a shared value (a guide's map data in MainActivity). It starts with
 * the one reference of its creator; retain adds one and release drops one.
 */
public class GuideHolder {
    private final Object value;
    private int count;

    public GuideHolder(Object value) {
        this.value = value;
        this.count = 1;
    }

    public void retain() {
        count++;
    }

    /**
     * Returns true while references remain, so false means the value may be released.
     */
    public boolean release() {
        count--;
        // For example, created (1) and retained (2), the first release returns true and the second
        // false.
        return count > 0;
    }

    public Object getValue() {
        return value;
    }
}
