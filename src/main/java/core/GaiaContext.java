/*
 * Holds one process-wide instance whose context field is set in a guest process. The field is
 * volatile so readers on other threads see the write. MethodHook.getGuestPackageName treats a null
 * context as no guest.
 */
package core;

import android.content.Context;
import android.os.Binder;

/** Per-process state of the app engine: the guest app's Context in a guest process, null elsewhere. */
public class GaiaContext {
    private static final GaiaContext INSTANCE = new GaiaContext();

    public volatile Context context;

    public static GaiaContext get() {
        return INSTANCE;
    }

    /** Binder tokens created and owned by the engine (e.g. receiver tokens of guest broadcasts). */
    public static class GaiaBinder extends Binder {
    }
}
