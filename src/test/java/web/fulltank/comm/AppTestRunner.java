/*
 * Adjusts Robolectric's runner for the app's tests. The constructor starts BackEnd before any
 * sandbox exists. beforeTest clears the AppData singleton through the sandbox's class loader.
 * afterTest waits for AsyncTask's pool to drain and restores the JVM's own uncaught-exception
 * handler. The class-loader config leaves the org.apache.http and standin packages out of
 * instrumentation.
 */
package web.fulltank.comm;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import standin.BackEnd;

/**
 * Runs the app on Robolectric with httpclient 4.5's own org.apache.http classes (android-all
 * holds a few older ones that Robolectric would prefer), and with the back-end stand-in outside
 * the sandbox, so that every test shares the one server.
 */
public class AppTestRunner extends RobolectricTestRunner {
    /**
     * Captured when this class loads, before any test's app can install its own handler.
     */
    private static final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        try {
            // Started before any sandbox, so the server's TLS is the JDK's own.
            BackEnd.start();
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }

    /** Each test is a new process: the app's process-wide state starts empty. */
    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // AppData has to be reached through the sandbox's class loader, because that is the copy
        // the test code uses; the runner's own loader would return a different class.
        Field instance = bootstrappedMethod.getDeclaringClass().getClassLoader()
                .loadClass("web.fulltank.comm.data.AppData").getDeclaredField("instance");
        instance.setAccessible(true);
        // The null target is allowed because the field is static; clearing it drops any state left
        // by the previous test.
        instance.set(null, null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    /**
     * The app's background tasks finish before the process is torn down, and the crash handler the
     * app installs for its process goes with it.
     */
    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        try {
            ThreadPoolExecutor background = (ThreadPoolExecutor) bootstrappedMethod.getDeclaringClass().getClassLoader()
                    .loadClass("android.os.AsyncTask").getField("THREAD_POOL_EXECUTOR").get(null);
            // Polls every 20 ms for at most 30 seconds. If the time runs out, teardown goes on
            // without failing.
            long end = System.currentTimeMillis() + 30000;
            // A task counts as pending while it is running or still queued, so both are checked.
            while ((background.getActiveCount() > 0 || !background.getQueue().isEmpty()) && System.currentTimeMillis() < end)
                Thread.sleep(20);
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        // Restored before super.afterTest, so the next test starts with the JVM's original
        // handler.
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        super.afterTest(method, bootstrappedMethod);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // The package prefixes end in a dot, so only those packages are excluded and not others
        // whose names merely start the same way.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquirePackage("standin.")
                .build();
    }
}
