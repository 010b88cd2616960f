package com.ixdetor.android.ixdetor;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import stubs.server.CloudServer;

/**
 * Robolectric with the server stand-ins: they are started once for the JVM, the setting
 * ixdetor.server points the app at them, and their classes stay outside the sandbox so that
 * every test sees the same servers.
 */
public class StubRunner extends RobolectricTestRunner {

    static {
        CloudServer.get();
    }

    public StubRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stubs.server").build();
    }
}
