/*
 * Checks how PendingAction classifies strings and deep links, when an action may run, and that a
 * card action keeps its guide through a Parcel. Helper kind asserts the type of a string and
 * returns the action, so a case can then check one getter. assertKind also checks one parameter by
 * key.
 */
package app.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Action parsing: the strings of Enter, links, banners and deep links and the kind each one is
 * (-1 invalid, 0 web, 1 other URI, 2 phone, 3 program, 5 guide, 6 card, 7 nothing, 8 guide POI,
 * 9 redeem code), which decides the screen it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class PendingActionTest
{
    @Test
    public void eachActionStringHasItsKind()
    {
        assertKind("showGuide://12", 5, "guide", "12");
        assertKind("showGuide://12?poi=iglesia", 8, "poi", "iglesia");
        assertKind("showProgram://3", 3, "program", "3");
        assertKind("showCard://iglesia?guide=1&type=2", 6, "card", "iglesia");
        assertKind("showGuide://plaza", -1, null, null);            // guide ids are numbers
        // An empty string is invalid (-1), while plain text with no scheme is kind 7.
        assertKind("", -1, null, null);
        assertKind("Solo texto", 7, null, null);
        assertEquals("ABC123", kind("code://ABC123", 9).getCode());
        // Percent escapes in a tel: link are decoded for getPhone: each %20 becomes a space.
        assertEquals("+34 912 345 678", kind("tel:+34%20912%20345%20678", 2).getPhone());
        assertEquals("https://www.example.com/a", kind("https://www.example.com/a", 0).getUrl());
        // A mailto: link is kind 1, not web, yet getUrl still returns the whole string.
        assertEquals("mailto:info@example.com", kind("mailto:info@example.com", 1).getUrl());
    }

    @Test
    public void deepLinkTakesTheActionAfterThePathToken()
    {
        PendingAction link = PendingAction.fromUri(Uri.parse("https://www.example.com/app/showGuide/12?poi=3"), "app");
        assertEquals("showGuide://12?poi=3", link.getPayload());
        assertEquals(8, link.getType());
        // When the token is not in the path, the whole URI is kept as the payload.
        assertEquals("https://www.example.com/other/12",
                     PendingAction.fromUri(Uri.parse("https://www.example.com/other/12"), "app").getPayload());
    }

    @Test
    public void onlyActionsThatOpenSomethingRunAndGuideActionsWaitForTheirGuide()
    {
        // Plain text (kind 7) and a redeem code (kind 9) never run, even with no progress source,
        // while a phone number (kind 2) does.
        assertFalse(new PendingAction("Solo texto").canExecute(null, false));
        assertFalse(new PendingAction("code://ABC123").canExecute(null, false));
        assertTrue(new PendingAction("tel:912345678").canExecute(null, false));
        assertFalse(new PendingAction("showGuide://1").isReady(null));      // guide 1 is not installed

        // a card link inside a guide takes that guide, and keeps it on its way to the main screen
        PendingAction card = new PendingAction("showCard://iglesia");
        // The anonymous source overrides only getGuideId, and its 1 is the guide id the card's
        // params are expected to carry.
        card.canExecute(new ProgressSource()
        {
            @Override
            public int getGuideId()
            {
                return 1;
            }
        }, true);
        // Writes, then rewinds to position 0 before reading, since createFromParcel reads from the
        // current position.
        Parcel parcel = Parcel.obtain();
        card.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        PendingAction sent = PendingAction.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(6, sent.getType());
        // The guide id is kept as the string "1", not as a number.
        assertEquals("1", sent.getParams().getString("guide"));
        assertEquals("iglesia", sent.getParams().getString("card"));
    }

    private static PendingAction kind(String text, int type)
    {
        PendingAction action = new PendingAction(text);
        // The input text is the assertion message, so a failure names the string that was misread.
        assertEquals(text, type, action.getType());
        return action;
    }

    private static void assertKind(String text, int type, String key, String value)
    {
        PendingAction action = kind(text, type);
        // A null key checks only the type, as for the invalid and plain-text cases.
        if (key != null)
            assertEquals(text, value, action.getParams().getString(key));
    }
}
