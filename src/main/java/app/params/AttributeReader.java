/*
 * Wraps an XmlPullParser to read the current start tag's attributes as strings, booleans or
 * numbers, each with a default when the attribute is missing, and to move through the document.
 * The static seekTag and skipSubtree count nesting depth, so a caller can loop over one element's
 * children: find a child tag, read its attributes, then skip to that child's end tag before
 * seeking the next.
 */
package app.params;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AttributeReader {
    private XmlPullParser parser;

    public AttributeReader(XmlPullParser parser) {
        this.parser = parser;
    }

    /**
     * Leaves the parser on the end tag that matches the current start tag; for <a><b/></a>
     * positioned at <a>, the depth goes 1, 2, 1, 0 and the loop stops on </a>.
     */
    public static void skipSubtree(XmlPullParser parser) throws IOException, XmlPullParserException {
        int event;

        if (parser.getEventType() == XmlPullParser.END_TAG) {
            return; // currently at end tag, nothing to skip
        }

        int level = 1;

        while (level != 0) {
            event = parser.next();

            if (event == XmlPullParser.START_TAG) {
                level++;
            } else if (event == XmlPullParser.END_TAG) {
                level--;
            }
        }
    }

    // Move the parser to tag with specified name. Return false if no appropriate tag is found.
    // When success, parser is at the start tag with specified name
    public static boolean seekTag(XmlPullParser parser, String tagName, boolean recursive)
            throws IOException, XmlPullParserException {

        // Depth 1 means inside the element the parser is in now; reaching that element's end tag
        // brings the depth to 0 and returns false with the parser on that end tag, so a search
        // never leaves one element.
        int level = 1, event;
        while (level != 0) {
            event = parser.next();
            if (event == XmlPullParser.END_DOCUMENT) {
                return false;
            } else if (event == XmlPullParser.START_TAG) {
                // Without recursive, only direct children at depth 1 are compared; a child that
                // does not match is still entered so its end tag keeps the count balanced.
                if (recursive || level == 1) {
                    if (parser.getName().equals(tagName)) {
                        return true;
                    }
                }
                level++;
            } else if (event == XmlPullParser.END_TAG) {
                level--;
            }
        }
        return false;
    }

    public void skipElement() throws IOException, XmlPullParserException {
        AttributeReader.skipSubtree(parser);
    }

    public boolean hasAttribute(String attributeStr) {
        return parser.getAttributeValue(null, attributeStr) != null;
    }

    /* moves the parser the start tag with specified tagName,
    return true on success, or false if the parser reach the end document
    or leaves the current element.
    */
    public boolean findTag(String tagName, boolean recursive)
            throws IOException, XmlPullParserException {

        return seekTag(parser, tagName, recursive);
    }

    public String getAttribute(String attributeName) {
        return parser.getAttributeValue(null, attributeName);
    }

    public String getAttributeOr(String attributeName, String defaultValue) {
        String value = parser.getAttributeValue(null, attributeName);
        return (value != null) ? value : defaultValue;
    }

    public boolean getBooleanAttribute(String attributeName, boolean defaultValue) {
        String value = parser.getAttributeValue(null, attributeName);
        // The value is parsed as an integer, so "1" is true, "0" is false, and text such as "true"
        // throws NumberFormatException.
        return (value != null) ? (Integer.parseInt(value) != 0) : defaultValue;
    }

    public double getDoubleAttribute(String attributeName, double defaultValue) {
        String value = parser.getAttributeValue(null, attributeName);

        return (value != null) ? Double.parseDouble(value) : defaultValue;
    }

    public float getFloatAttribute(String attributeName, float defaultValue) {
        String value = parser.getAttributeValue(null, attributeName);
        return (value != null) ? Float.parseFloat(value) : defaultValue;
    }

    public int getIntAttribute(String attributeName, int defaultValue) {
        String value = parser.getAttributeValue(null, attributeName);
        return (value != null) ? Integer.parseInt(value) : defaultValue;
    }

    public String nextTextOr(String defaultValue) throws IOException, XmlPullParserException {
        // nextText must be called on a start tag and leaves the parser on its end tag; an empty
        // element yields an empty string rather than the default.
        String res = parser.nextText();
        return (res != null) ? (res) : defaultValue;
    }
}
