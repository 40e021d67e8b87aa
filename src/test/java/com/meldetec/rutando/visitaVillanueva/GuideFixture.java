package com.meldetec.rutando.visitaVillanueva;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.action.PendingAction;
import app.config2.AppSettings;
import app.core.ProjectManager;
import app.data.EntityListenerAdapter;
import app.data.SendaItem;
import app.data.WelsaTra;

/**
 * Shared test setup: the device settings guides need (external storage, Wi-Fi), a subscription
 * granted through the content server stand-in, guide 1 installed through ProjectManager's own
 * download queue, and the guide menu opened as the intro opens it. The app's singletons outlive a
 * test: the tests of one class share one app (pom.xml runs each class in its own JVM).
 */
public final class GuideFixture
{
    private GuideFixture()
    {
    }

    /** Runs the main looper in small steps until the condition holds; false after timeoutMs. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException
    {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean())
        {
            // The condition is checked before the deadline, so a condition that is already true
            // returns at once, even with timeoutMs 0.
            if (System.currentTimeMillis() > end)
                return false;
            // The sleep gives those threads real time to finish. Idling alone only advances the
            // looper's simulated clock.
            Thread.sleep(50);   // server calls run on real background threads
            // This runs main-looper tasks due within the next 50 ms, including delayed posts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return true;
    }

    /** Single-guide mode, as MainApp sets it up from a plist whose singleGuide is true. */
    public static void singleGuideMode()
    {
        AppSettings.debugMode = true;
        ProjectManager.getInstance().setAnalyticsEnabled(false);
    }

    /** External storage mounted and the active network Wi-Fi (guide and map downloads wait for it). */
    public static void setUpDevice()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Without this broadcast, the app's connectivity receivers would not see the new Wi-Fi
        // state. idle() then delivers it before this method returns.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The guide menu as the intro's Enter opens it when the project has one program: SKMainActivity
     * with the showProgram action (BaseIntroActivity.openItem).
     */
    public static SKMainActivity openMenu()
    {
        // setup() has already run create through resume, so the activity is ready to query.
        return openMain("showProgram://1").get();
    }

    /** The first guide row of the menu, once the menu lists it. */
    public static View openMenuRow() throws InterruptedException
    {
        RecyclerView rows = openMenu().findViewById(R.id.guideList);
        // The adapter binds its rows after setup, so the first row is polled for up to 2 s rather
        // than read at once.
        if (!waitFor(() -> rows.findViewHolderForAdapterPosition(0) != null, 2000))
            throw new AssertionError("the menu lists no guide row");
        return rows.findViewHolderForAdapterPosition(0).itemView;
    }

    /** The intro as a launch shows it, once its controls (Enter, Help) show. */
    public static SKIntroActivity openIntro() throws InterruptedException
    {
        SKIntroActivity intro = Robolectric.buildActivity(SKIntroActivity.class).setup().get();
        View controls = intro.findViewById(R.id.viewEnter);
        // Enter and Help stay hidden at first, so callers can click them only after this wait.
        if (!waitFor(() -> controls.getVisibility() == View.VISIBLE, 10000))
            throw new AssertionError("the intro's controls never showed");
        return intro;
    }

    /** The main screen as a user reaches it: the intro, then its Enter (the guide menu with the shipped plist). */
    public static SKMainActivity enterFromIntro() throws InterruptedException
    {
        SKIntroActivity intro = openIntro();
        ((ViewGroup) intro.findViewById(R.id.viewEnter)).getChildAt(0).performClick();            // Enter
        // The click only records the intent. Here the main screen is built from that intent, so it
        // gets the intro's extras. If no activity was started, the intent is null.
        return Robolectric.buildActivity(SKMainActivity.class, shadowOf(intro).getNextStartedActivity()).setup().get();
    }

    /** SKMainActivity opened on an action, as the intro's Enter or a link opens it. */
    public static ActivityController<SKMainActivity> openMain(String action)
    {
        Bundle bundle = new Bundle();
        // The PendingAction travels inside a Bundle stored under the intent extra "bundle", not as
        // a direct extra.
        bundle.putParcelable("com.meldetec.rutando.JGMainActivity.showItem", new PendingAction(action));
        return Robolectric.buildActivity(SKMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SKMainActivity.class).putExtra("bundle", bundle)).setup();
    }

    /**
     * Sets up the device and grants guest user 0 a subscription on the stand-in; returns guide 1
     * once the app's login has brought the grant (state 3, downloadable). Call it before anything
     * idles the main looper (before building an activity): the login runs once the looper runs.
     */
    public static SendaItem grantGuide1(ContentServer server) throws Exception
    {
        // The grant must exist on the server before setUpDevice idles the looper, because the
        // login that fetches it runs on that idle.
        server.control("cmd", "grant", "idUser", "0");
        setUpDevice();
        // The wait below polls this one object's state.
        SendaItem guide = ProjectManager.getInstance().getDataStore().loadGuide(1);
        // 3 downloadable, 4 installed, 6/7/9 already queued, downloading or installing
        if (!waitFor(() -> guide.getState() == 3 || guide.getState() >= 4, 20000))
            throw new AssertionError("guide 1 never became downloadable, state " + guide.getState());
        return guide;
    }

    /**
     * grantGuide1, then installs guide 1 through ProjectManager.addToQueue (the whole chain: info,
     * file, acks, map tiles, install); returns the installed guide (state 4).
     */
    public static SendaItem installGuide1(ContentServer server) throws Exception
    {
        SendaItem guide = grantGuide1(server);
        // The guide is queued only from state 3. If it is already queued, downloading or
        // installed, it is left to reach 4 by itself.
        if (guide.getState() == 3 && !ProjectManager.getInstance().addToQueue(guide))
            throw new AssertionError("guide 1 was not queued");
        // The 60 s limit covers the whole download chain. On timeout, the server's state goes into
        // the message to show how far it got.
        if (!waitFor(() -> guide.getState() == 4, 60000))
            throw new AssertionError("guide 1 was not installed, state " + guide.getState() + ", server "
                                     + server.control("cmd", "state"));
        return guide;
    }

    /** Installs guide 1 and loads its data (WelsaTra) as the map does; returns it loaded. */
    public static WelsaTra loadGuide1(ContentServer server) throws Exception
    {
        installGuide1(server);
        WelsaTra guide = new WelsaTra(1);
        // A one-element array is used because the anonymous listener can change the contents of a
        // captured variable but not the variable itself.
        boolean[] loaded = {false};
        // The listener is added before startLoad so that an early onLoaded is not missed.
        guide.addListener(new EntityListenerAdapter()
        {
            @Override
            public void onLoaded(WelsaTra map)
            {
                loaded[0] = true;
            }
        });
        guide.startLoad();
        if (!waitFor(() -> loaded[0], 20000))
            throw new AssertionError("guide 1 did not load");
        return guide;
    }
}
