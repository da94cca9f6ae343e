package com.zendavex.br.testenv;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs each test in a sandbox of its own, so each test starts the app as a new process would: the
 * app's classes (and their static state: players, panels, caches) are loaded anew. Robolectric keys
 * its sandboxes by their instrumentation configuration; a per-test marker package makes it unique.
 */
public class FreshAppRunner extends RobolectricTestRunner {
    public FreshAppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .addInstrumentedPackage("fresh." + method.getDeclaringClass().getName() + "." + method.getName())
                .build();
    }
}
