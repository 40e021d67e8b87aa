package com.meldetec.rutando.visitaVillanueva;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * The start command (mvn -q test-compile exec:java): runs AppLauncher, which starts the app under
 * Robolectric. System.exit, because Robolectric's main thread would keep exec:java waiting.
 */
public class LaunchMain
{
    public static void main(String[] args)
    {
        Result result = JUnitCore.runClasses(AppLauncher.class);
        // runClasses reports nothing by itself, so each failure's trace is printed here.
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        // The exit code is 0 only when every test passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
