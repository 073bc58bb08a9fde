/*
 * Makes a Robolectric run behave like a device before the Application is created. The static block
 * installs OkHttp as the JVM-wide URL handler, so HttpURLConnection can send PATCH. Classes under
 * "server." are kept out of the sandbox. Each sandbox gets its own copy of SoftAndroidKeyStore
 * installed through reflection. Before every test, the Lifecycle class brings up
 * ProcessLifecycleOwner through androidx.startup, including in later tests that get a fresh
 * Application while AppInitializer is still left over from an earlier one.
 */
package host;

import android.app.Application;

import androidx.lifecycle.ProcessLifecycleInitializer;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;

import java.lang.reflect.Method;
import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.TestLifecycle;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import keystore.SoftAndroidKeyStore;

/**
 * The host that a device is and Robolectric is not, in place before the Application is created:
 * the AndroidKeyStore provider (a software stand-in), an HttpURLConnection that sends PATCH, and,
 * before each test, the start of ProcessLifecycleOwner by androidx.startup's provider.
 */
public class HostRunner extends RobolectricTestRunner {

    static {
        // The JVM accepts only one URL stream handler factory per process and throws an Error on a
        // second call, so this runs in the static initializer, which runs once when the runner
        // class is loaded.
        URL.setURLStreamHandlerFactory(new OkUrlFactory(new OkHttpClient()));
    }

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /** The stand-in server is plain JVM code: it is loaded once, outside the sandbox. */
    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Classes whose names start with "server." go to the ordinary class loader instead of
        // being instrumented per sandbox, so tests and the sandboxed SDK share one copy of them.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("server.")
                .build();
    }

    /** The keystore stand-in reads Android's key specs, so it is loaded and installed inside the sandbox. */
    @Override
    protected void configureSandbox(Sandbox sandbox, FrameworkMethod method) {
        super.configureSandbox(sandbox, method);
        try {
            // The SoftAndroidKeyStore named here is the runner's own copy, so install is looked up
            // on the sandbox's copy and invoked as a static method, with null as the receiver.
            sandbox.bootstrappedClass(SoftAndroidKeyStore.class).getMethod("install").invoke(null);
        } catch (ReflectiveOperationException e) {
            // Any reflective failure aborts sandbox set-up instead of letting tests run without
            // the provider.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Robolectric creates this lifecycle class inside the sandbox for each test.
     */
    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return Lifecycle.class;
    }

    /** Runs in the sandbox, after the Application is created and before the test. */
    public static class Lifecycle extends DefaultTestLifecycle {
        @Override
        public void beforeTest(Method method) {
            Application app = RuntimeEnvironment.getApplication();
            // process singletons outlive a test; each test has a new Application
            boolean ranBefore = AppInitializer.getInstance(app).isEagerlyInitialized(ProcessLifecycleInitializer.class);
            // Creating the provider runs androidx.startup's eager initializers against the current
            // Application.
            Robolectric.setupContentProvider(InitializationProvider.class);
            if (ranBefore) {
                // In every test after the first, the initializer is run by hand, so the new
                // Application gets its process lifecycle too.
                new ProcessLifecycleInitializer().create(app);
            }
            super.beforeTest(method);
        }
    }
}
