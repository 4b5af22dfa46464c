/*
 * Gathers running processes from the system's activity manager and from the engine's activity
 * manager service into one list, then prints each entry's pid and process name, separated by two
 * spaces. System entries come first and engine entries after, each in the order its source returns
 * them.
 */
package com.seltatra.gaia.ui;

import android.app.ActivityManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import manager.ActivityManagerService;

/** Lists the app's running processes and the engine's guest processes: pid and name, one a line. */
public class RunningProcessesActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Running processes");
        StringBuilder text = new StringBuilder();
        List<ActivityManager.RunningAppProcessInfo> processes =
                new ArrayList<>(getSystemService(ActivityManager.class).getRunningAppProcesses());
        processes.addAll(ActivityManagerService.get().getRunningAppProcesses(-1));
        for (ActivityManager.RunningAppProcessInfo p : processes) {
            text.append(p.pid).append("  ").append(p.processName).append('\n');
        }
        TextView view = new TextView(this);
        view.setText(text);
        setContentView(view);
    }
}
