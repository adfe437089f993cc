package bg.api.lima;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import backend.LimaServer;

/**
 * Robolectric as the app's host: starts the back end's replacement once per JVM, points the app's
 * one setting (lima.server) at it, and keeps the replacement outside Robolectric's sandbox so
 * that tests read the same server state the app talks to.
 */
public class LimaTestRunner extends RobolectricTestRunner {

    /** Base URL of the running replacement. */
    public static final String SERVER = LimaServer.start();

    static {
        System.setProperty("lima.server", SERVER);
    }

    public LimaTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("backend")
                .doNotAcquirePackage("io.netty")
                .doNotAcquirePackage("com.corundumstudio")
                .build();
    }
}
