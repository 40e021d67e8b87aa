/*
 * Reads a plist real element's text as a double and offers it through the shared int, boolean and
 * string conversions.
 */
package app.config;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DoubleValue implements PlistValue {
    private final double value;

    /**
     * Expects the parser on the start tag: text is parsed and the parser moves to the end tag,
     * while an empty element gives 0.0 and already sits on its end tag.
     */
    public DoubleValue(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.next() == XmlPullParser.TEXT) {
            value = Double.parseDouble(parser.getText());
            parser.nextTag();
        } else {
            value = 0.0;
        }
    }

    @Override
    public int asInt() {
        // The cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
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
