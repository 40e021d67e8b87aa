/*
 * Base class for resources whose content is XML. Both load paths, downloaded bytes and a local
 * file, feed a stream to an Android pull parser with namespace processing off and hand it to the
 * subclass's parse. The outcome is kept in parsed, and a parser setup error or a file error counts
 * as failure.
 */
package app.content;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class XmlResource extends BaseResource
{
	public XmlResource(LoadTarget lt, boolean d)
	{
		super(lt, d);
	}

	private void parseStream(InputStream is)
	{
		try
		{
			XmlPullParser xpp = Xml.newPullParser();
			xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// A null encoding lets the parser detect the encoding from the document.
			xpp.setInput(is, null);
			parsed = parse(xpp);
		} catch (XmlPullParserException e) {
			parsed = false;
		}
	}

	@Override
	protected void onDataLoaded()
	{
		parseStream(new ByteArrayInputStream(data));
		// The bytes are dropped once parsed.
		data = null;
	}

	@Override
	protected void readFileData()
	{
		try
		{
			FileInputStream fis = new FileInputStream(file);
			parseStream(fis);
			// An IOException from opening or closing the file marks the parse as failed, even when
			// parseStream had already succeeded.
			fis.close();
		} catch (IOException e) {
			parsed = false;
		}
	}

	public abstract boolean parse(XmlPullParser xpp);

	private boolean parsed = false;
}
