/*
 * Calls every native method declared on BridgeKeyboardCore through reflection with placeholder
 * arguments and fails if any of them has no binding in the loaded library. Only an
 * UnsatisfiedLinkError counts as unbound; any other exception thrown by a native call is rethrown
 * and fails the test.
 */
package ru.zalvatra.bridge.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs in the same sandbox as the screen tests, so that the library is loaded by one class loader. */
@RunWith(RobolectricTestRunner.class)
public class BridgeKeyboardCoreTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void everyNativeMethodIsBoundInTheLibrary() throws Exception {
        List<String> unbound = new ArrayList<>();
        int natives = 0;
        // Each native is called as static, since invoke receives null as its target.
        for (Method m : BridgeKeyboardCore.class.getDeclaredMethods()) {
            if (!Modifier.isNative(m.getModifiers())) continue;
            natives++;
            Class<?>[] types = m.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                Class<?> t = types[i];
                // Placeholders by type: a String gets the temporary folder path, so a native that
                // opens files works in a scratch directory; int gets 1, float 1f, boolean false;
                // any other type gets a 64-byte direct buffer.
                args[i] = t == String.class ? folder.getRoot().getPath()
                        : t == int.class ? 1 : t == float.class ? 1f : t == boolean.class ? false
                        : ByteBuffer.allocateDirect(64);
            }
            try {
                m.invoke(null, args);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof UnsatisfiedLinkError) unbound.add(m.getName());
                else throw e;
            }
        }
        // Without this check the test would pass trivially if no native methods were found.
        assertTrue(natives > 0);
        // Comparing against an empty list makes a failure print the names of the unbound methods.
        assertEquals(new ArrayList<String>(), unbound);
    }
}
