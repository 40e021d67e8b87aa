package com.meldetec.rutando.visitaVillanueva;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Base of the tests that run the app against the content server stand-in: the server starts before
 * Robolectric creates MainApp for the class (or, under AppProcessRunner, for each test) and stops
 * after it.
 */
public abstract class WithContentServer
{
    protected static ContentServer server;

    @BeforeClass
    public static void startServer() throws Exception
    {
        // One server is shared by the class, or by each test under AppProcessRunner. If it fails
        // to start, all the tests fail before any runs.
        server = new ContentServer();
    }

    @AfterClass
    public static void stopServer()
    {
        server.close();
    }

    /** The stand-in's state: installs, logs, acks and the calls it was asked, in order. */
    protected static String state()
    {
        try
        {
            return server.control("cmd", "state");
        }
        catch (Exception e)
        {
            // Wrapping the checked exceptions lets state() go inside assertion messages and
            // lambdas.
            throw new AssertionError(e);
        }
    }
}
