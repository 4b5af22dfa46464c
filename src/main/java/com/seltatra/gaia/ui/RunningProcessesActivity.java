package com.seltatra.gaia.ui;

import android.app.ActivityManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** Lists the app's running processes: pid and name, one a line. */
public class RunningProcessesActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Running processes");
        StringBuilder text = new StringBuilder();
        for (ActivityManager.RunningAppProcessInfo p : getSystemService(ActivityManager.class).getRunningAppProcesses()) {
            text.append(p.pid).append("  ").append(p.processName).append('\n');
        }
        TextView view = new TextView(this);
        view.setText(text);
        setContentView(view);
    }
}
