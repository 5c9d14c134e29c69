import java.net.URL;
import java.net.URLClassLoader;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs a test class inside MicroEmulator: starts RollerBot headless, as the phone does, and loads
 * the test class over the MIDlet's class loader, so that it reaches the very classes, statics and
 * resources of the running game. JUnit itself stays shared with the runner.
 */
public class EmulatorRunner extends BlockJUnit4ClassRunner {
    public EmulatorRunner(Class test) throws InitializationError {
        super(inPhone(test));
    }

    private static Class inPhone(Class test) throws InitializationError {
        try {
            // Started once; later test classes join the running MIDlet.
            if (MIDletBridge.getCurrentMIDlet() == null) {
                Headless.main(new String[] {"RollerBot"});
            }
            final ClassLoader shared = EmulatorRunner.class.getClassLoader();
            URL tests = test.getProtectionDomain().getCodeSource().getLocation();
            // The parent is the MIDlet's loader, so game classes resolve to the running copies.
            ClassLoader loader = new URLClassLoader(new URL[] {tests}, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader()) {
                protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
                    Class loaded = findLoadedClass(name);
                    // A class is defined once per loader, so a loaded one is returned rather than
                    // defined again.
                    if (loaded != null) {
                        return loaded;
                    }
                    // JUnit types come from the runner's loader, so annotations and assertion
                    // errors are the ones it knows.
                    if (name.startsWith("org.junit.") || name.startsWith("org.hamcrest.") || name.startsWith("junit.")) {
                        return shared.loadClass(name);
                    }
                    try {
                        // Test classes are defined here first, so their references to the game go
                        // through the MIDlet's loader.
                        return findClass(name);
                    } catch (ClassNotFoundException notATest) {
                        return getParent().loadClass(name);
                    }
                }
            };
            // The runner reflects on this copy, not on the class it was given.
            return loader.loadClass(test.getName());
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }
}
