/*
 * Builds a single text view describing this app from its own package record: package name, version
 * name and code, target SDK and data directory. If the package manager cannot find the package,
 * the exception text is shown instead.
 */
package com.seltatra.gaia.ui;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** Shows the app's details: package, version, target SDK and data folder. */
public class AppDetailsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("App details");
        TextView view = new TextView(this);
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            ApplicationInfo app = info.applicationInfo;
            // versionCode is the int form of the version, shown in parentheses after the name.
            view.setText("Package: " + info.packageName + "\nVersion: " + info.versionName + " (" + info.versionCode
                    + ")\nTarget SDK: " + app.targetSdkVersion + "\nData: " + app.dataDir);
        } catch (PackageManager.NameNotFoundException e) {
            view.setText(e.toString());
        }
        setContentView(view);
    }
}
