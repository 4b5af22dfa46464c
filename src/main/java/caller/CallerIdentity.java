/*
 * Snapshot of who is calling: the binder pid and uid, plus a package name taken from the bound
 * guest context when one exists.
 */
package caller;

import android.content.Context;
import android.os.Binder;

import config.AppConfig;
import core.GaiaContext;

/** The current binder caller: pid, uid and the package of the current guest (or of the host outside a guest). */
public class CallerIdentity {
    public final int pid;
    public final int uid;
    public final String packageName;

    public CallerIdentity(int pid, int uid, String packageName) {
        this.pid = pid;
        this.uid = uid;
        this.packageName = packageName;
    }

    public static CallerIdentity current() {
        Context guest = GaiaContext.get().context;
        Context c = guest != null ? guest : AppConfig.getHostContext();
        // Outside a binder transaction, getCallingPid and getCallingUid return this process's own
        // ids.
        return new CallerIdentity(Binder.getCallingPid(), Binder.getCallingUid(), c.getPackageName());
    }
}
