package com.meldetec.rutando.visitaVillanueva;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.core.ProjectManager;
import app.data.SendaItem;

/**
 * Shared test setup: the device settings guides need (external storage, Wi-Fi), a subscription
 * granted through the content server stand-in, and guide 1 installed through ProjectManager's own
 * download queue.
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
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(50);   // server calls run on real background threads
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return true;
    }

    /** External storage mounted and the active network Wi-Fi (guide and map downloads wait for it). */
    public static void setUpDevice()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets up the device, grants guest user 0 a subscription on the stand-in and installs guide 1
     * through ProjectManager.addToQueue (the whole chain: info, file, acks, map tiles, install);
     * returns the installed guide (state 4). Call it before anything idles the main looper (before
     * building an activity): the app's login, which brings the grant, runs once the looper runs.
     * The app's singletons outlive a test, so in a later test of the same JVM the guide may already
     * be installed: then it is returned as it is.
     */
    public static SendaItem installGuide1(ContentServer server) throws Exception
    {
        server.control("cmd", "grant", "idUser", "0");
        setUpDevice();
        ProjectManager pm = ProjectManager.getInstance();
        SendaItem guide = pm.getDataStore().loadGuide(1);
        // 3 downloadable, 4 installed, 6/7/9 already queued, downloading or installing
        if (!waitFor(() -> guide.getState() == 3 || guide.getState() >= 4, 20000))
            throw new AssertionError("guide 1 never became downloadable, state " + guide.getState());
        if (guide.getState() == 3 && !pm.addToQueue(guide))
            throw new AssertionError("guide 1 was not queued");
        if (!waitFor(() -> guide.getState() == 4, 60000))
            throw new AssertionError("guide 1 was not installed, state " + guide.getState() + ", server "
                                     + server.control("cmd", "state"));
        return guide;
    }
}
