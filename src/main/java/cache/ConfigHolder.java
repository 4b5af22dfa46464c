/*
 * Process-wide slot that stays empty until set and can be read from any thread.
 */
package cache;

import java.util.concurrent.atomic.AtomicReference;

/** Holds the engine's configuration provider, once one is set. */
public class ConfigHolder {
    public static final AtomicReference<Object> provider = new AtomicReference<>();
}
