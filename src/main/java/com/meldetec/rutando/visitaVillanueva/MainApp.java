/*
 * Initialises the app's process-wide managers once, in onCreate. It reads two dimension resources
 * for map scaling and a plist asset whose singleGuide flag turns on debug mode, which in turn
 * turns off analytics.
 */
package com.meldetec.rutando.visitaVillanueva;

import android.app.Application;
import android.content.Context;

import app.config2.AppSettings;
import app.config.PlistSettings;
import app.core.ProjectManager;
import app.data.WelsaTra;
import app.db.DatabaseManager;
import app.diag.BitmapCache;
import app.diag.LogManager;
import app.diag.MemoryManager;
import app.params.TextManager;

/**
 * Startup order matters: settings and the plist load before anything reads them, and TextManager
 * and BitmapCache come before ProjectManager and WelsaTra use them.
 */
public class MainApp extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        Context context = getApplicationContext();

        MemoryManager.init();
        // This is read early because ProjectManager.initialize takes it as a parameter further
        // down.
        float mapScale = context.getResources().getDimension(R.dimen.server_scale);

        AppSettings.initialize(3, context);
        PlistSettings.loadAsset(context, "appData.plist");

        // A missing singleGuide key counts as false, so debug mode stays off and analytics stays
        // enabled at the setAnalyticsEnabled call.
        AppSettings.debugMode = PlistSettings.getInstance().getBoolean("singleGuide", false);

        DatabaseManager.initialize(context);
        LogManager.init();
        LogManager.log(0);
        BitmapCache.init(context);
        TextManager.init(context, R.string.class);
        ProjectManager.initialize(mapScale);

        ProjectManager.getInstance().setAnalyticsEnabled(!AppSettings.debugMode);
        ProjectManager.getInstance().start();
        // The request queue is started only after ProjectManager has been initialised and started.
        ProjectManager.getInstance().getRequestQueue().start(context);

        WelsaTra.viewScale = this.getApplicationContext().getResources().getDimension(R.dimen.map_scale);
        // getDensity works here because BitmapCache.init ran earlier in this method.
        WelsaTra.baseScale = BitmapCache.getInstance().getDensity();
    }
}
