/*
 * Plain mutable holder for one guest activity's launch data, task, user and stub process; fields
 * are public and written directly, with no validation here.
 */
package manager;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.seltatra.gaia.remote.StubProcessInfo;

/** A guest activity: what started it, its task, its stub process and, once created, its token and stub activity. */
public class ClientRecord {
    public IBinder token;
    public String packageName;
    public ComponentName component;
    public Intent intent;
    public IBinder resultTo;
    public String callingPackage;
    /**
     * Defaults to -1 rather than 0, so an unassigned task is told apart from a real id.
     */
    public int taskId = -1;
    public int userId;
    public StubProcessInfo process;
    public Activity activity;
}
