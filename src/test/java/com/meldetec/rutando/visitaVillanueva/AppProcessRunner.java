package com.meldetec.rutando.visitaVillanueva;

import java.lang.reflect.Field;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs each test in a sandbox (class loader) of its own, as if in a new process: the app keeps
 * its state in singletons (ProjectManager, DatabaseManager, LogManager...) that MainApp creates
 * only once, and Robolectric shares one sandbox among all tests of the same configuration. Each
 * sandbox runs @BeforeClass/@AfterClass around its one test, so a content server started there
 * is the test's own. restartApp() starts the app again within a test, on the same files.
 */
public class AppProcessRunner extends RobolectricTestRunner
{
    public AppProcessRunner(Class<?> testClass) throws InitializationError
    {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method)
    {
        // a class name no code uses makes the configuration, and so the sandbox, the test's own
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquireClass("process." + method.getDeclaringClass().getName() + "." + method.getName())
            .build();
    }

    /**
     * The app started again on the files it left, as after a new launch: MainApp's start makes a
     * new ProjectManager, which reads its install id, user and data back from the databases. The
     * other singletons (DatabaseManager, LogManager, the SendaItem cache) stay as they are.
     */
    public static void restartApp() throws Exception
    {
        // Clearing the static instance is what lets onCreate build a new ProjectManager instead of
        // keeping the old one. The field name must match ProjectManager's own, or getDeclaredField
        // throws NoSuchFieldException.
        Field instance = app.core.ProjectManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // onCreate runs again on the same application object, so only ProjectManager is new.
        // Everything else MainApp made on the first start carries over.
        RuntimeEnvironment.getApplication().onCreate();
    }
}
