package com.meldetec.rutando.visitaVillanueva;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The application of every Robolectric run (Robolectric takes "Test" + the manifest's application
 * class when it is on the class path): MainApp itself, on a host that plays audio. Robolectric's
 * MediaPlayer prepares only data sources it has been told about, so every source is given a length
 * of 3 s here, as a device would for the intro music (raw/intro).
 */
public class TestMainApp extends MainApp
{
    @Override
    public void onCreate()
    {
        // The provider is set before super.onCreate so every player MainApp prepares finds it. Any
        // source gets a length of 3000 ms and a preparation delay of 0 ms.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        super.onCreate();
    }
}
