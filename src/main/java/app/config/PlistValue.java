/*
 * Common view of any parsed plist value as int, boolean or string.
 */
package app.config;

public interface PlistValue {
    int asInt();
    boolean asBoolean();
    String asString();
}
