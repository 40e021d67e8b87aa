/*
 * Wraps a fixed boolean as a plist value; the dict parser builds it directly for true and false
 * elements instead of reading text.
 */
package app.config;

public class BooleanValue implements PlistValue {
    private final boolean value;

    public BooleanValue(boolean value) {
        this.value = value;
    }

    @Override
    public int asInt() {
        // true maps to 1 and false to 0.
        return value ? 1 : 0;
    }

    @Override
    public boolean asBoolean() {
        return value;
    }

    @Override
    public String asString() {
        return String.valueOf(value);
    }

    @Override
    public String toString() {
        return asString();
    }
}
