/*
 * Wraps one metadata row: its id plus optional head and body HTML resources, whose HTML is read on
 * demand. Construction also loads the shared raw template into HtmlResource.templateText when it
 * is not yet set.
 */
package app.cards;

import android.content.Context;
import android.util.Log;

import com.meldetec.rutando.visitaVillanueva.R;

import java.io.InputStream;

import app.content.BaseResource;
import app.content.HtmlResource;
import app.db.Cursor2;
import app.params.TextManager;

public class CardMetadata
{
    private String id;
    private HtmlResource headRes;
    private HtmlResource htmlRes;

    CardMetadata(Context context, Cursor2 cursor, int projectId)
    {
        // The template is loaded once per process. A failed read is only logged and leaves it
        // null, so the next construction tries again.
        if (HtmlResource.templateText == null)
        {
            try
            {
                InputStream stream = context.getResources().openRawResource(R.raw.plantilla);
                HtmlResource.templateText = TextManager.readStream(stream);
                stream.close();
            }
            catch (Exception e)
            {
                Log.e("BDGuideCardMetadata", "error reading template " + e.getMessage());
            }
        }
        id = cursor.getString("id");
        // A true emptyHead column skips the head resource, so getHead then returns null.
        headRes = cursor.getBooleanOr("emptyHead", false) ? null : (HtmlResource)
                BaseResource.obtainResource(cursor.getLong("head_res"), projectId,
                5, true);
        htmlRes = (HtmlResource) BaseResource.obtainResource(cursor.getLong("html_res"), projectId,
                5, true);
    }

    /**
     * Holds level 2 only for the read and releases it afterwards. A null resource gives null.
     */
    private String renderTemplate(HtmlResource htmlRes)
    {
        String content = null;
        if (htmlRes != null)
        {
            htmlRes.retainLevelOnly(2);
            content = htmlRes.getHtml();
            htmlRes.releaseLevel(2);
        }
        return content;
    }

    public String getHtml()
    {
        return renderTemplate(htmlRes);
    }

    public String getHead()
    {
        return renderTemplate(headRes);
    }

    public String getId()
    {
        return id;
    }
}
