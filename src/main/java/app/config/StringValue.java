/*
 * Holds a plist string element's text and converts it on demand to int or boolean.
 */
package app.config;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class StringValue implements PlistValue {
    private final String value;

    /**
     * An empty element gives an empty string and leaves the parser on its end tag.
     */
    public StringValue(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.next() == XmlPullParser.TEXT) {
            value = parser.getText();
            parser.nextTag();
        } else {
            value = "";
        }
    }

    @Override
    public int asInt() {
        // Throws NumberFormatException when the text is not a plain integer.
        return Integer.parseInt(value);
    }

    @Override
    public boolean asBoolean() {
        // Only "true", ignoring case, gives true.
        return Boolean.parseBoolean(value);
    }

    @Override
    public String asString() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
