package installer;

import android.app.ActivityManager;
import android.app.ActivityThread;
import android.content.Context;
import android.os.Process;

import java.util.List;

/** Controls the app's processes and the guest apps installed in its engine. */
public class ProcessController {
    private static final ProcessController INSTANCE = new ProcessController();

    public static ProcessController get() {
        return INSTANCE;
    }

    public static ProcessController getInstance() {
        return INSTANCE;
    }

    /** Ends every running process of the app, this one last. */
    public void killAllProcesses() {
        Context context = ActivityThread.currentApplication();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.uid == Process.myUid() && info.pid != Process.myPid()) {
                    Process.killProcess(info.pid);
                }
            }
        }
        Process.killProcess(Process.myPid());
    }
}
