/*
 * Shows one line of text about the default gallery storage, built once in onCreate.
 */
package com.gaia.ngallery.ui;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import storage.StorageManager;

/** The gallery's data settings: where its data is kept, the default storage, and whether it is mounted. */
public class DataSettingActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Gallery data");
        StorageManager.Storage storage = StorageManager.getDefaultStorage();
        TextView view = new TextView(this);
        // There are three outcomes: no default storage, storage that is not mounted, or mounted
        // storage shown with its root's real path. The path is read only when the storage is
        // mounted.
        view.setText(storage == null ? "No storage"
                : storage.isMounted() ? "Storage: " + storage.root().getRealPath() : "Storage not mounted");
        setContentView(view);
    }
}
