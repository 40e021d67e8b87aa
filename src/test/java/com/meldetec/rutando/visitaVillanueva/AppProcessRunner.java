package com.meldetec.rutando.visitaVillanueva;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs each test in a sandbox (class loader) of its own, as if in a new process: the app keeps
 * its state in singletons (ProjectManager, DatabaseManager, LogManager...) that MainApp creates
 * only once, and Robolectric shares one sandbox among all tests of the same configuration. Each
 * sandbox runs @BeforeClass/@AfterClass around its one test, so a content server started there
 * is the test's own.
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
}
