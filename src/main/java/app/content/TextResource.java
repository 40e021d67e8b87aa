/*
 * Loads text from a file or from downloaded bytes decoded as UTF-8, shaped by the mode set through
 * setMode before loading. Mode 0 keeps lines as they are; any other mode wraps each line in "<p>"
 * and "</p>". setText then turns modes 1 and 2 into a Spanned through Html.fromHtml and keeps
 * every other mode as a String. A cache entry stores both the text and the mode, so restoring also
 * restores the mode.
 */
package app.content;

import android.text.Html;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import app.content.ResourceCache.CacheEntry;

public class TextResource extends BaseResource
{
    public TextResource(LoadTarget lt, boolean d)
    {
		super(lt, d);
    }
    
	/**
	 * Removes carriage returns so "\r\n" counts as one break; for example, "a\r\nb" becomes
	 * "<p>a</p><p>b</p>". split drops trailing empty strings, so a final newline adds no
	 * paragraph, while an empty input gives "<p></p>".
	 */
	private String wrapParagraphs(String str)
	{
        StringBuilder sb = new StringBuilder(str.length());
		String[] split;

		str = str.replace("\r", "");

		split = str.split("\n");
		
		for (String s: split)
		{
			sb.append("<p>");
			sb.append(s);
			sb.append("</p>");
		}
	
		return sb.toString();
	}

	private void setText(String str)
	{
		// Html.fromHtml returns a Spanned, which is why text is declared as Object.
		if (mode == 1 || mode == 2)
			text = Html.fromHtml(str);
		else
			text = str;
    }

    private String readSource()
    {
    	return new String(data, StandardCharsets.UTF_8);
    }

	@Override
	protected void onUnload(boolean downloaded)
	{
		text = null;
	}

	@Override
	protected CacheEntry createCacheEntry()
	{
		return (text != null ? new TextCacheEntry(text, mode) : null);
	}

	@Override
	protected void restoreFromEntry(CacheEntry entry)
	{
		TextCacheEntry tce = (TextCacheEntry)entry;
		text = TextCacheEntry.textOf(tce);
		mode = TextCacheEntry.modeOf(tce);
	}

	@Override
	protected void onDataLoaded()
	{
		if (mode == 0)
			setText(readSource());
		else
			setText(wrapParagraphs(readSource()));

		// The bytes are released once turned into text.
		data = null;
    }

	@Override
	protected void readFileData()
	{
		FileInputStream fis;
        	
       	try
       	{
      		fis = new FileInputStream(file);
       	} catch (FileNotFoundException e) {
          	// A missing file leaves text null, so createCacheEntry makes no entry.
          	text = null;
   	        return;
   		}

        BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
        StringBuilder builder = new StringBuilder();
        String str;

        try
        {
            if (mode == 0)
            {
                // Each line, including the last, is followed by "\n".
                while ((str = reader.readLine()) != null)
                {
                    builder.append(str);
                    builder.append("\n");
                }
            }
            else
            {
                // readLine already splits on "\n", "\r" or "\r\n", so no carriage-return stripping
                // is needed on this path.
                while ((str = reader.readLine()) != null)
                {
                    builder.append("<p>");
                    builder.append(str);
                    builder.append("</p>");
                }
            }
        } catch (IOException e) {
			// After a read error, the lines gathered so far are still passed to setText.
			Log.e("ResourceText", "Error reading from file, " + super.describeResource());
        }
 
        try
        {
            reader.close();
        } catch (IOException e) {
			Log.e("ResourceText", "Error closing reader, " + super.describeResource());
        }

       try
        {
            fis.close();
        } catch (IOException e) {
			Log.e("ResourceText", "Error closing file, " + super.describeResource());
        }

        setText(builder.toString());
     }

	/**
	 * Must be called before loading to take effect, since the mode is applied while the text is
	 * built.
	 */
	public void setMode(int m)
	{
		mode = m;
	}

	private static class TextCacheEntry extends CacheEntry
	{
		private Object text;
		private int mode;
		private boolean dirty;

		/**
		 * dirty starts at its default, false, so a new entry is unpinned.
		 */
		TextCacheEntry(Object txt, int md)
		{
			text = txt;
			mode = md;
		}

		static Object textOf(TextCacheEntry entry)
		{
			return entry.text;
		}

		static int modeOf(TextCacheEntry entry)
		{
			return entry.mode;
		}

		@Override
		protected void release()
		{
			text = null;
		}

		/**
		 * For example, 500 characters give an estimate of 1040.
		 */
		@Override
		protected int getSize()
		{
			// Every mode stores a CharSequence in setText, either a String or a
			// Spanned.
			return ((CharSequence)text).length() * 2 + 40;
		}

		@Override
		protected boolean isPinned()
		{
			return dirty;
		}

		@Override
		protected void setPinned(boolean pinned)
		{
			dirty = pinned;
		}
	}

	private Object text = null;
	// 0 keeps plain text; other modes wrap lines in paragraphs, modes 1 and 2 are rendered as HTML
    private int mode = 0;
}
