/*
 * Reads a plist integer element's text as a long and offers it through the shared int, boolean and
 * string conversions.
 */
package app.config;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LongValue implements PlistValue {
    private final long value;

    /**
     * Expects the parser on the start tag: text is parsed and the parser moves to the end tag,
     * while an empty element gives 0 and already sits on its end tag.
     */
    public LongValue(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.next() == XmlPullParser.TEXT) {
            value = Long.parseLong(parser.getText());
            parser.nextTag();
        } else {
            value = 0L;
        }
    }

    @Override
    public int asInt() {
        // The narrowing cast keeps only the low 32 bits, so 4294967297 becomes 1.
        return (int) value;
    }

    @Override
    public boolean asBoolean() {
        return value != 0;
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
