/*
 * Loads an HTML page into a String, either from downloaded bytes decoded as UTF-8 or from a file
 * read line by line, and replaces a template marker with the shared templateText. Bytes are
 * released once converted. A cache entry holds the finished text, and restoreFromEntry puts it
 * back.
 */
package app.content;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import app.content.ResourceCache.CacheEntry;

public class HtmlResource extends BaseResource
{
	/**
	 * Static, so every HtmlResource shares it; when it is null, pages are left unchanged.
	 */
	public static String templateText;

    public HtmlResource(LoadTarget target, boolean downloadable)
	{
		super(target, downloadable);
	}

	private String applyTemplate(String text)
    {
		if (templateText == null)
			return text;

		int pos = text.indexOf("<!--template-->");
		if (pos < 0)
			return text;

		// 15 is the length of the marker, so the marker itself is dropped and only its first
		// occurrence is replaced.
		return text.substring(0, pos) + templateText + text.substring(pos + 15);
    }

    private String decodeSource()
    {
		return new String(data, StandardCharsets.UTF_8);
    }

	@Override
	protected void onUnload(boolean downloaded)
	{
		html = null;
	}

	@Override
	protected CacheEntry createCacheEntry()
	{
		return (html != null ? new HtmlCacheEntry(html) : null);
	}

	@Override
	protected void restoreFromEntry(CacheEntry entry)
	{
		html = HtmlCacheEntry.textOf((HtmlCacheEntry)entry);
	}

	@Override
	protected void onDataLoaded()
	{
		html = applyTemplate(decodeSource());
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
            // A missing file returns early and leaves html as it was.
            return;
        }

        // The reader uses the platform default charset, whereas decodeSource always decodes as
        // UTF-8.
        BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
        StringBuilder builder = new StringBuilder();
        String str;

        try
        {
            while ((str = reader.readLine()) != null)
            {
				// The template is applied to each line separately, so each line can replace its
				// own first marker. Every line, including the last, gets a trailing "\n".
				builder.append(applyTemplate(str));
                builder.append("\n");
            }
        } catch (IOException e) {
			// After a read error, the lines read so far are still stored in html below.
			Log.e("ResourceHTML", "Error reading from file, " + super.describeResource());
        }

        try
        {
            reader.close();
        } catch (IOException e) {
			Log.e("ResourceHTML", "Error closing reader, " + super.describeResource());
        }

        try
        {
            fis.close();
        } catch (IOException e) {
			Log.e("ResourceHTML", "Error closing file, " + super.describeResource());
        }

		html = builder.toString();
    }

	public String getHtml()
	{
		return html;
	}

	private static class HtmlCacheEntry extends CacheEntry
	{
		private String text;
		private boolean dirty;

		HtmlCacheEntry(String s)
		{
			text = s;
			dirty = false;
		}

		static String textOf(HtmlCacheEntry entry)
		{
			return entry.text;
		}

		@Override
		protected void release()
		{
			text = null;
		}

		@Override
		protected int getSize()
		{
			// Estimates two bytes per character plus 40; for example, 1000 characters give 2040.
			return text.length()*2 + 40;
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

    private String html = null;
}
