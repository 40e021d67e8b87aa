/*
 * Each test runs in an app process from AppProcessRunner with its own content server. A
 * custom-scheme link is delivered to SKIntroActivity, after checking that the package manager
 * resolves it there. The test then checks the latest toast and the purchases column of users row
 * 0. Server commands register a code with its product and message, or make one consumeRedeemCode
 * call fail. The server's state string lists the calls made and is checked by substring, count or
 * pattern. Two tests restart the app: one after cutting the network, one after a redeem, to see
 * the later launch still syncs.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.meldetec.rutando.visitaVillanueva.AppProcessRunner;
import com.meldetec.rutando.visitaVillanueva.WithContentServer;
import com.meldetec.rutando.visitaVillanueva.GuideFixture;
import com.meldetec.rutando.visitaVillanueva.SKIntroActivity;

import app.db.Cursor2;
import app.db.DatabaseManager;
import app.db.JGDatabase;

/**
 * A redeem link opens the intro, which hands the code to ProjectManager (consumeRedeemCode)
 * once its controls show.
 */
@RunWith(AppProcessRunner.class)
public class RedeemCodeTest extends WithContentServer
{
    @Test
    public void redeemLinkAddsTheCodesPurchase() throws Exception
    {
        // The toast must show the message registered here word for word, so the text comes from
        // the server's answer.
        server.control("cmd", "redeem", "code", "BONO2024", "product", "bono", "message", "Bono de museos canjeado");
        openLink("rutandovillanueva://app/code/BONO2024");
        assertTrue(GuideFixture.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
        assertEquals("Bono de museos canjeado", ShadowToast.getTextOfLatestToast());
        // The stored purchases are also the assertion message, so a failure shows what was kept.
        assertTrue(storedPurchases(), storedPurchases().contains("id=\"bono\""));
    }

    @Test
    public void unknownCodeIsRefused() throws Exception
    {
        openLink("rutandovillanueva://app/code/NOEXISTE");
        assertTrue(GuideFixture.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
        assertEquals("El código no es válido.", ShadowToast.getTextOfLatestToast());
        // The call reaches the server even for an unknown code; the refusal comes from the
        // server's answer.
        assertTrue(server.control("cmd", "state").contains("consumeRedeemCode"));
        assertFalse(storedPurchases().contains("<p "));
    }

    @Test
    public void aRefusalOutsideTheFinalCodesIsSentAgain() throws Exception
    {
        server.control("cmd", "redeem", "code", "BONO2024", "product", "bono", "message", "Bono de museos canjeado");
        // Only the first consumeRedeemCode call is refused, with code 15. The test expects a
        // second call, which succeeds.
        server.control("cmd", "fail", "tipo", "consumeRedeemCode", "cod", "15");

        openLink("rutandovillanueva://app/code/BONO2024");
        assertTrue(GuideFixture.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
        assertEquals("Bono de museos canjeado", ShadowToast.getTextOfLatestToast());
        // Splitting on the call name and subtracting one counts its occurrences:
        // ",consumeRedeemCode,consumeRedeemCode,x" splits into 3 pieces, giving 2.
        assertEquals(2, server.control("cmd", "state").split("consumeRedeemCode").length - 1);     // sent again
    }

    @Test
    public void codeWithoutNetworkTellsSo() throws Exception
    {
        // the next launch finds no network
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling delivers the connectivity broadcast before the restart, so the restarted app
        // starts without a network.
        shadowOf(Looper.getMainLooper()).idle();
        AppProcessRunner.restartApp();

        openLink("rutandovillanueva://app/code/BONO2024");
        assertTrue(GuideFixture.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
        assertEquals("No se ha podido canjear el código: sin conexión.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theLaunchAfterARedeemStillSyncsWithTheServer() throws Exception
    {
        // the next launch starts with the redeemed purchase stored, and still logs in and checks
        server.control("cmd", "redeem", "code", "BONO2024", "product", "bono", "message", "Bono de museos canjeado");
        openLink("rutandovillanueva://app/code/BONO2024");
        assertTrue(GuideFixture.waitFor(() -> storedPurchases().contains("id=\"bono\""), 10000));

        AppProcessRunner.restartApp();
        // (?s) lets .* cross line breaks. The pattern needs the redeem call before a later getApp,
        // loginUser, checkServerData sequence, which is the start made by the restarted process.
        assertTrue(state(), GuideFixture.waitFor(
                () -> state().matches("(?s).*consumeRedeemCode.*getApp,loginUser,checkServerData.*"), 10000));
    }

    /** The link as the system delivers it: to the activity whose filter takes it. */
    private static void openLink(String link)
    {
        // The browsable category is added because browsers add it to the links they open;
        // resolveActivity then checks that the manifest's filter sends this link to the intro.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(SKIntroActivity.class.getName(), target.activityInfo.name);
        // setup runs the intro through its start, so it reads the link from its intent as a launch
        // would.
        Robolectric.buildActivity(SKIntroActivity.class, intent).setup();
    }

    /** The purchases the app keeps for the guest user (users row 0). */
    private static String storedPurchases()
    {
        // The database is opened only for this query and closed afterwards.
        JGDatabase app = DatabaseManager.getInstance().getDatabase(0);
        app.open();
        Cursor2 cursor = app.rawQuery("SELECT purchases FROM users WHERE idUser = 0");
        String purchases = cursor.moveToNext() ? cursor.getString(0) : null;
        cursor.close();
        app.close();
        // String.valueOf turns a missing row into "null", so callers' contains checks get a string
        // and do not throw.
        return String.valueOf(purchases);
    }
}
