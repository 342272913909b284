package support;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records each call made on the listeners it makes, as "name(arg, arg)".
 */
public final class Events {
    public final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Runs after each recorded call, as a listener's own reaction to the event.
     */
    public Runnable onCall = () -> { };

    @SuppressWarnings("unchecked")
    public <T> T listener(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                case "toString":
                    return "Events";
            }
            String call = method.getName() + (args == null ? "()" : Arrays.toString(args).replace('[', '(').replace(']', ')'));
            calls.add(call);
            onCall.run();
            return null;
        });
    }

    public boolean has(String call) {
        return calls.contains(call);
    }

    public boolean hasPrefix(String prefix) {
        return calls.stream().anyMatch(c -> c.startsWith(prefix));
    }

    /**
     * Waits, running the main looper, until the call was made.
     */
    public void await(String call) {
        try {
            TestEnv.await(() -> has(call));
        } catch (AssertionError e) {
            throw new AssertionError("no " + call + " in " + calls, e);
        }
    }

    public void assertNo(String prefix) {
        TestEnv.idle();
        assertTrue(calls.toString(), !hasPrefix(prefix));
    }
}
