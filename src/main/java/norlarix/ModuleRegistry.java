/*
 * Keeps one process-wide map of modules keyed by module id, with every access taken under the
 * instance's lock.
 */
package norlarix;

import module.ModuleBase;

import java.util.LinkedHashMap;
import java.util.Map;

/** The live modules of the app, by module id. */
public class ModuleRegistry {
    private static final ModuleRegistry INSTANCE = new ModuleRegistry();

    /**
     * Insertion order is kept; registering a second module under an existing id replaces the first
     * but keeps the original position.
     */
    private final Map<String, ModuleBase> modules = new LinkedHashMap<>();

    public static ModuleRegistry getInstance() {
        return INSTANCE;
    }

    public synchronized void register(ModuleBase module) {
        modules.put(module.getModuleId(), module);
    }

    public synchronized ModuleBase getModule(String moduleId) {
        return modules.get(moduleId);
    }
}
