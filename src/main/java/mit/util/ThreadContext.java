/*
 * Keeps a separate Properties map for each thread, created empty on first use, so one thread's
 * values are not visible to others.
 */
package mit.util;

import java.util.Properties;

// properties kept for the calling thread
public class ThreadContext {
    private static final ThreadLocal<Properties> properties =
        ThreadLocal.withInitial( Properties::new );

    public static void setProperty( String key, String value ) {
        properties.get().setProperty( key, value );
    }
}
