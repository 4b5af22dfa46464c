/*
 * Builds and drives the app's settings screen, where each row either writes a preference, opens
 * another screen, or shows a dialog. onCreate looks up the rows into the public fields, then the
 * setup methods load each switch from its stored value and attach a handler that writes changes
 * back. Rows whose state depends on vault protection (reset PIN, feature switch, vault entry) are
 * rebuilt by refreshAllSettings on every onResume and after either protection-off dialog action.
 * The notify toggle works with NotifyOperationCallback, which reads notifySwitch when a
 * required-app request finishes. The language observer added in onCreate is removed in onDestroy.
 */
package com.seltatra.hider.ui;

import analytics.CrashLogger;
import core.NotifySettings;

import shortcut.ShortcutHelper;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.launcher3.Launcher;
import com.gaia.ngallery.ui.DataSettingActivity;
import com.seltatra.commons.ui.settings.SettingEntryLayout;
import com.seltatra.commons.ui.settings.SettingEntryRightIconLayout;
import com.seltatra.commons.ui.settings.SettingEntrySwitchLayout;
import com.seltatra.commons.utils.DeviceInfoProvider;
import com.seltatra.commons.utils.DeviceUtils;
import com.seltatra.commons.utils.DialogHelper;
import com.seltatra.commons.utils.LanguageUtils;
import com.seltatra.commons.utils.LogTagUtils;
import com.seltatra.commons.utils.LogUtils;
import com.seltatra.commons.utils.MarketUtils;
import com.seltatra.gaia.helper.compat.BatteryCompat;
import com.seltatra.gaia.ui.AppDetailsActivity;
import com.seltatra.gaia.ui.RunningProcessesActivity;
import com.seltatra.hider.R;
import com.seltatra.hider.utils.HiderPreferenceUtils;
import com.seltatra.hider.vault.commons.FeatureChecker;
import com.seltatra.hider.vault.commons.VaultApp;
import com.seltatra.hider.vault.commons.VaultItem;
import com.seltatra.hider.vault.commons.ui.VaultDialogs;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.annotation.StringRes;
import androidx.annotation.Nullable;

import vault.VaultManager;
import feature.FeatureManager;
import request.RequestManager;
import purchase.PurchaseManager;
import config.AppConfig;
import storage.StorageManager;
import remote.AppPrefs;
import installer.ProcessController;
import apps.AppItem;
import observer.ValueListener;
import language.LanguageOption;
import interactive.InteractiveConfig;
import interactive.SettingItem;

public class SettingActivity extends AppCompatActivity {
    /**
     * Used as the tag for every log call here; getLogTag exposes it to the language listener.
     */
    public static final String LOG_TAG = LogTagUtils.makeTag("SettingActivity");
    public static final String URL_WHATSAPP_GROUP_KEY = "url_whatsapp_group";
    /**
     * Boolean intent extra; when it is true, onCreate opens the icon picker at once, as if the
     * icon row had been tapped.
     */
    public static final String CHANGE_ICON_FLAG_KEY = "change_icon_flag";
    public static String FLOAT_ENABLE_KEY = "FLOAT_ENABLE";

    public SettingEntrySwitchLayout overlaySwitch;
    public SettingEntryLayout resetEntry;
    public SettingEntryLayout tipsEntry;
    public SettingEntryRightIconLayout vaultEntry;
    public SettingEntryRightIconLayout iconEntry;
    public SettingEntrySwitchLayout featureSwitch;
    /**
     * Besides this activity, NotifyOperationCallback reads this switch's checked state when its
     * request completes, so the field must be set before the toggle can be used.
     */
    public SettingEntrySwitchLayout notifySwitch;
    public SettingEntrySwitchLayout lockSwitch;
    public SettingEntrySwitchLayout hideAppsSwitch;

    public SettingEntryLayout iapEntry;

    public SettingEntryLayout languageEntry;

    /**
     * Holds the dialog that showProtectionOffDialog created most recently; the button handlers
     * dismiss through this field rather than the dialog argument, so it must refer to the dialog
     * on screen.
     */
    public AlertDialog protectionOffDialog;
    public AlertDialog reinstallDialog;

    public TextView titleView;
    public ImageView iconView;

    /**
     * Runs on each language preference change and shows the language's display name as the row
     * summary; if the id maps to no LanguageOption, the previous summary stays.
     */
    public ValueListener<String> languageListener = new ValueListener<String>() {
        @Override
        public void onValueChanged(String languageId) {
            Log.d(getLogTag(), "languageId changed: " + languageId);
            LanguageOption languageOption = LanguageUtils.getLanguageOption(languageId);
            if (languageOption != null)
                languageEntry.setSummary(languageOption.getDisplayName(SettingActivity.this));
        }
    };

    /**
     * Results are only logged; no request code starts any further action.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.e(LOG_TAG, requestCode + " " + resultCode + " " + data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // The up arrow shown here is handled in onOptionsItemSelected, which finishes the
        // activity.
        actionBar.setDisplayHomeAsUpEnabled(true);

        iapEntry = findViewById(R.id.iap);
        // The purchase row is shown only when the remote value is exactly 1; a missing key reads
        // as 0, and any other number such as 2 also hides it.
        long iabEnable = AppPrefs.getInstance().getPreferences().getLong("enable_iab", 0);
        if (iabEnable == 1) {
            iapEntry.setVisibility(View.VISIBLE);
        } else {
            iapEntry.setVisibility(View.GONE);
        }

        // All switch and entry fields must be found before the setup calls below, because those
        // calls dereference them.
        overlaySwitch = findViewById(R.id.overlay);
        resetEntry = findViewById(R.id.developer_pin);
        tipsEntry = findViewById(R.id.tips);
        featureSwitch = findViewById(R.id.developer);
        hideAppsSwitch = findViewById(R.id.hide_apps);
        lockSwitch = findViewById(R.id.lock);
        notifySwitch = findViewById(R.id.notify);
        vaultEntry = findViewById(R.id.vault);
        iconEntry = findViewById(R.id.select_icon);

        AppConfig.prepare();
        hideOverlaySwitch();

        setupNotificationRadio();
        setupHideAppsSwitch();
        setupLockSwitch();
        NotifySettings.instance.isNotificationEnabled();
        setupNotifySwitch();
        setupNotifyToggle();

        setupHiderSwitch();


        SettingEntryLayout entry = findViewById(R.id.gallery_data_restore);
        // With no default storage the restore row is hidden; otherwise it opens
        // DataSettingActivity, and its summary shows the storage root path only while that storage
        // is mounted.
        if (StorageManager.getDefaultStorage() == null) {
            entry.setVisibility(View.GONE);
        } else {
            entry.setOnClickListener(this::onClickGalleryDataRestore);
            if (StorageManager.defaultStorage.isMounted()) {
                entry.setSummary(StorageManager.defaultStorage.root().getRealPath());
            }
        }

        entry = findViewById(R.id.running_proc);
        entry.setOnClickListener(this::onClickRunningProcesses);

        languageEntry = findViewById(R.id.language);
        // Paired with removeObserver in onDestroy so the listener does not outlive this activity.
        HiderPreferenceUtils.LANGUAGE.observe(this, languageListener);

        entry = findViewById(R.id.battery_setting);
        entry.setOnClickListener(this::onClickBatterySetting);

        entry = findViewById(R.id.version);
        // The version summary is a fixed string literal rather than a value read from the package.
        String versionName = "3.7.2_2767c621f(307022)";
        entry.setSummary(versionName);

        // Tapping the version row opens the purchase screen only when purchases report as
        // available; otherwise the row has no click action.
        if (PurchaseManager.getInstance().isAvailable()) {
            entry.setOnClickListener(this::openPurchaseScreen);
        }

        String androidID;
        // Any throwable from the secure-settings lookup leaves the row with an empty summary
        // instead of ending onCreate.
        try {
            androidID = Settings.Secure.getString(this.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Throwable e) {
            androidID = "";
        }
        entry = findViewById(R.id.android_id);
        entry.setSummary(androidID);
        // Makes the shown ID selectable so it can be copied by hand.
        entry.setSummarySelectable(true);


        entry = findViewById(R.id.os_info);
        entry.setOnClickListener(this::showCopyDialog);

        entry = findViewById(R.id.faq);
        // FAQ and feedback rows open their URL resource inside WebViewActivity, or are hidden when
        // that resource is empty.
        setupClickableLink(entry, R.string.url_faq);

        entry = findViewById(R.id.feedback);
        setupClickableLink(entry, R.string.url_feedback);

        if (getIntent().getBooleanExtra(CHANGE_ICON_FLAG_KEY, false)) {
            onClickSelectIcon(null);
        }

        Log.d(LOG_TAG, "interactiveConfig languageStr: " + LanguageUtils.getLanguage());

        final LinearLayout vipInteractiveLayout = findViewById(R.id.vip_interactive_layout);

        // Each item loaded for the current language under this key is appended as a row to the VIP
        // layout through addSettingItem.
        InteractiveConfig.loadItems(LanguageUtils.getLanguage(), "vip_contact_us",
                item -> addSettingItem(vipInteractiveLayout, item));
    }

    /**
     * Inflates with the parent for layout params but attachToRoot false, then adds the view
     * explicitly; taps delegate to the item's own open action.
     */
    public final void addSettingItem(LinearLayout layout, SettingItem si) {

        SettingEntryRightIconLayout item = (SettingEntryRightIconLayout) getLayoutInflater().inflate(R.layout.setting_entry_right_icon, layout, false);
        item.setTitle(si.getTitle(this));
        item.setSummary(si.getSummary(this));
        item.setRightIcon(si.getIcon(this));
        item.setOnClickListener((v) ->
        {
            si.open(this);
        });
        layout.addView(item);
    }

    /**
     * Set up once in onCreate; each toggle writes HIDER_ENABLED directly, with no confirmation
     * step.
     */
    public final void setupHiderSwitch() {
        SettingEntrySwitchLayout hiderSwitch = findViewById(R.id.hider_switch);
        hiderSwitch.setChecked(HiderPreferenceUtils.HIDER_ENABLED.of(this).getValue());
        hiderSwitch.setOnCheckedChangeListener((btn, checked) ->
        {
            onHiderSwitchChanged(btn, checked);
        });
    }

    public final void onHiderSwitchChanged(CompoundButton btn, boolean checked) {
        HiderPreferenceUtils.HIDER_ENABLED.of(this).setValue(checked);
    }

    /**
     * Called from onResume, so the switch shows the stored screenshot preference each time the
     * screen returns.
     */
    public final void setupSecureSwitch() {
        SettingEntrySwitchLayout secureSwitch = findViewById(R.id.hider_secure);
        secureSwitch.setChecked(HiderPreferenceUtils.ALLOW_SCREENSHOT.of(this).getValue());
        secureSwitch.setOnCheckedChangeListener((btn, checked) ->
        {
            onScreenSecureChanged(btn, checked);
        });
    }

    /**
     * Checked means screenshots are allowed, so FLAG_SECURE is cleared; unchecked adds it, which
     * stops the window content from appearing in screenshots or on non-secure displays.
     */
    public final void onScreenSecureChanged(CompoundButton btn, boolean checked) {
        HiderPreferenceUtils.ALLOW_SCREENSHOT.of(this).setValue(checked);
        if (checked) {
            Log.d(LOG_TAG, "clear FLAG_SECURE ");
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            Log.d(LOG_TAG, "add FLAG_SECURE ");
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Launches the download screen by class name through an explicit intent in this package; if no
     * such activity is declared, startActivity throws ActivityNotFoundException.
     */
    public final void setupEnhancedDownload(SettingEntryRightIconLayout enhancedDownload) {
        enhancedDownload.setRightIcon(this.getResources().getDrawable(R.drawable.ic_op));
        enhancedDownload.setClickable(true);
        enhancedDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClassName(SettingActivity.this.getPackageName(),
                        "com.seltatra.module.user.ui.EnhancedHiderDownloadActivity");
                SettingActivity.this.startActivity(intent);
            }
        });
    }

    public final void setupNotifySwitch() {
        // Uses a local view looked up by its own id, separate from the notifySwitch field, and
        // stores its state as an int flag.
        SettingEntrySwitchLayout notifySwitch = findViewById(R.id.notitify_switch);
        // Only a stored value of 1 checks the switch; 0 or any other value leaves it unchecked,
        // and saveNotifyMode writes back 1 or 0.
        boolean enable = NotifySettings.getInstance().getNotifySwitch() == 1;
        notifySwitch.setVisibility(View.VISIBLE);
        notifySwitch.setChecked(enable);
        notifySwitch.setOnCheckedChangeListener(SettingActivity::saveNotifyMode);
    }

    public final void setupNotificationRadio() {
        int notifyMethod = NotifySettings.getInstance().getNotifyMethod();
        Log.d(LOG_TAG, "setupNotificationSetting notifyMethod:" + notifyMethod);

        // Mapping is 0 every, 1 summary, 2 silent, the same codes onNotificationRadioButtonClicked
        // writes; any other stored value checks none of the buttons.
        switch (notifyMethod) {
            case 0:
                Log.d(LOG_TAG, "setupNotificationSetting notifyMethod: set every");
                ((RadioButton) findViewById(R.id.notify_every)).setChecked(true);
                break;
            case 1:
                ((RadioButton) findViewById(R.id.notify_summary)).setChecked(true);
                break;
            case 2:
                ((RadioButton) findViewById(R.id.notify_silent)).setChecked(true);
                break;
        }
    }

    public final void setupNotifyToggle() {

        notifySwitch.setVisibility(View.VISIBLE);
        // The handler is removed before setChecked(false), so this reset is not passed to
        // onNotifySwitchChanged and starts no app request.
        notifySwitch.setOnCheckedChangeListener(null);
        NotifySettings.getInstance().isNotificationEnabled();
        notifySwitch.setChecked(false);
        notifySwitch.setOnCheckedChangeListener((btn, checked) ->
        {
            onNotifySwitchChanged(btn, checked);
        });
    }

    public final void setupClickableLink(SettingEntryLayout entry, @StringRes int urlId) {
        String url = getString(urlId);
        // An empty URL hides the row; the click handler is still attached below.
        if (url.isEmpty()) {
            entry.setVisibility(View.GONE);
        }
        entry.setOnClickListener((v) -> {
            Intent intent = new Intent(this, WebViewActivity.class);
            // The row title and the URL go to WebViewActivity under these extra keys.
            intent.putExtra("EXTRA_KEY_TITLE", entry.getTitle());
            intent.putExtra("EXTRA_KEY_URL", url);
            startActivity(intent);
        });

    }

    /**
     * Called from onCreate and from every refreshAllSettings, so the overlay row stays hidden
     * after each refresh.
     */
    public void hideOverlaySwitch() {
        overlaySwitch.setVisibility(View.GONE);
    }

    public final void showTipsEntry() {
        tipsEntry.setVisibility(View.VISIBLE);
    }

    public final void updateResetEntry() {
        resetEntry.setVisibility(View.VISIBLE);
        // The reset row is always visible but enabled only while vault protection is on.
        resetEntry.setEnabled(VaultManager.getInstance().isProtectionEnabled(this));

    }

    public final void updateVaultEntry() {
        // hide if only one
        VaultApp vaultApp = VaultManager.getInstance().getVaultApp(this);
        // The vault row is shown only with two or more vault items; with exactly one item there is
        // nothing to switch to, so it is hidden.
        if (vaultApp.getItems(this).size() > 1) {
            vaultEntry.setVisibility(View.VISIBLE);
            VaultItem vaultItem = vaultApp.getCurrentItem(this);
            vaultEntry.setIcon(vaultItem.getIcon());

            // Like the reset row, it can be tapped only while protection is on.
            vaultEntry.setEnabled(VaultManager.getInstance().isProtectionEnabled(this));
        } else {
            vaultEntry.setVisibility(View.GONE);
        }
    }

    public final void setupHideAppsSwitch() {
        // Clearing the handler first means the stored value loaded just below is not passed to
        // onHideAppsSwitchChanged.
        hideAppsSwitch.setOnCheckedChangeListener(null);
        boolean hideAppsEnable = HiderPreferenceUtils.HIDE_APPS.of(this).getValue();
        hideAppsSwitch.setChecked(hideAppsEnable);
        hideAppsSwitch.setOnCheckedChangeListener((btn, checked) ->
        {
            onHideAppsSwitchChanged(btn, checked);
        });
        hideAppsSwitch.setVisibility(View.VISIBLE);
    }

    public final void setupLockSwitch() {
        // Same order as the hide-apps switch: detach, load LOCK_ENABLED, then reattach the handler
        // that writes it.
        lockSwitch.setOnCheckedChangeListener(null);
        boolean lockEnable = HiderPreferenceUtils.LOCK_ENABLED.of(this).getValue();
        lockSwitch.setChecked(lockEnable);
        lockSwitch.setOnCheckedChangeListener((btn, checked) ->
        {
            onLockSwitchChanged(btn, checked);
        });
    }

    public final void onHideAppsSwitchChanged(CompoundButton btn, boolean checked) {
        HiderPreferenceUtils.HIDE_APPS.of(this).setValue(checked);
    }

    public final void onLockSwitchChanged(CompoundButton btn, boolean checked) {
        HiderPreferenceUtils.LOCK_ENABLED.of(this).setValue(checked);
    }

    public final void onNotifySwitchChanged(CompoundButton btn, boolean checked) {
        // Turning the switch on requests the required apps. NotifyOperationCallback writes the
        // switch's state again when that request completes. The flag is written immediately in
        // both directions.
        if (checked) {
            RequestManager.getInstance().request(this, AppConfig.REQUIRED_APPS.toArray(new AppItem[0]),
                    new NotifyOperationCallback(this));
        }
        NotifySettings.getInstance().setNotificationEnabled(checked);
    }

    public final void setupStealthSwitch() {
        SettingEntrySwitchLayout stealthSwitch = findViewById(R.id.logging_switch);
        // App shortcuts need API 25 (N_MR1), so below it the row is hidden and has no handler,
        // which keeps setShortcutEnabled from being reached there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            stealthSwitch.setVisibility(View.VISIBLE);
            stealthSwitch.setChecked(HiderPreferenceUtils.STEALTH_SHORTCUT.of(this).getValue());
            stealthSwitch.setOnCheckedChangeListener((btn, checked) ->
            {
                onStealthSwitchChanged(btn, checked);
            });
        } else {
            stealthSwitch.setVisibility(View.GONE);
        }
    }

    /**
     * The preference is stored first, then the launcher shortcuts are added or removed to match
     * it.
     */
    public final void onStealthSwitchChanged(CompoundButton btn, boolean checked) {
        HiderPreferenceUtils.STEALTH_SHORTCUT.of(this).setValue(checked);
        setShortcutEnabled(checked);
    }

    @RequiresApi(api = Build.VERSION_CODES.N_MR1)
    public final void setShortcutEnabled(boolean enabled) {
        if (enabled) {
            ShortcutHelper.addShortcuts(this);
        } else {
            ShortcutHelper.removeShortcuts(this);
        }
    }

    public final void setupFeatureSwitch() {
        // On unsupported devices the switch is hidden and the method returns early, leaving its
        // checked state and handler untouched.
        if (FeatureChecker.isSupported(this)) {
            featureSwitch.setVisibility(View.VISIBLE);
        } else {
            featureSwitch.setVisibility(View.GONE);
            return;
        }

        featureSwitch.setOnCheckedChangeListener(null);
        boolean featureEnable = FeatureManager.getInstance().isEnabled(this);
        featureSwitch.setChecked(featureEnable);
        featureSwitch.setOnCheckedChangeListener((btn, checked) ->
        {
            onFeatureSwitchChanged(btn, checked);
        });
        // The switch can be toggled only while vault protection is on.
        featureSwitch.setEnabled(VaultManager.getInstance().isProtectionEnabled(this));
    }


    /**
     * Turning protection on opens the vault setup; turning it off asks for confirmation through
     * the protection-off dialog instead of disabling it at once.
     */
    public final void onProtectionSwitchChanged(CompoundButton btn, boolean checked) {
        Log.d(LOG_TAG, "protection switch change " + checked);
        if (checked) {
            openVaultSetup();
        } else {
            showProtectionOffDialog();
        }
    }

    public final void onFeatureSwitchChanged(CompoundButton btn, boolean newState) {
        // update state only
        FeatureManager.getInstance().setEnabled(this, newState);
    }

    public final void onCancelProtectionOff(DialogInterface dialog, int which) {
        // Cancelling leaves protection unchanged, and the refresh reloads the rows so they reflect
        // the stored state again.
        refreshAllSettings();
        protectionOffDialog.dismiss();
    }

    public final void onProtectionOffConfirmed(DialogInterface dialog, int which) {
        protectionOffDialog.dismiss();
        // Protection is disabled before the refresh so that the reset, feature and vault rows read
        // the new state and become disabled.
        VaultManager.getInstance().disableProtection(this);
        refreshAllSettings();
    }

    /**
     * Runs on every onResume and after each protection-off dialog choice; hideOverlaySwitch needs
     * no ordering, but all four calls rely on the fields set in onCreate.
     */
    public final void refreshAllSettings() {
        hideOverlaySwitch();
        updateResetEntry();
        setupFeatureSwitch();
        updateVaultEntry();
    }

    public final void onResetPinRequested(DialogInterface dialog, int which) {
        openVaultSetup();
    }

    public final void showProtectionOffDialog() {
        // A dialog still showing is dismissed before the field is overwritten, so it is not left
        // on screen with no reference.
        if (protectionOffDialog != null && protectionOffDialog.isShowing()) {
            protectionOffDialog.dismiss();
        }
        // The positive button cancels (keeps protection), the neutral button opens the PIN reset
        // through vault setup, and the negative button disables protection.
        protectionOffDialog = new AlertDialog.Builder(this)
                .setIcon(0)
                .setTitle(getResources().getString(R.string.protection_off_dialog_title))
                .setMessage(getResources().getString(R.string.protection_off_dialog_text))
                .setPositiveButton(
                        getResources().getString(R.string.protection_off_dialog_positive),
                        this::onCancelProtectionOff)
                .setNeutralButton(
                        getResources().getString(R.string.protection_off_dialog_reset),
                        this::onResetPinRequested)
                .setNegativeButton(
                        getResources().getString(R.string.protection_off_dialog_negative),
                        this::onProtectionOffConfirmed)
                .create();
        protectionOffDialog.show();
        // Styling is applied after show, once the dialog's views exist.
        DialogHelper.styleDialog(this, protectionOffDialog);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void openVaultSetup() {
        VaultManager.getInstance().openSetup(this, true);
    }

    public void onAppDetails(View view) {
        startActivity(new Intent(this, AppDetailsActivity.class));
    }

    public void onClickLanguageSetting(View view) {
        // The reload intent from Launcher is passed to the language dialog.
        LanguageUtils.showLanguageDialog(this, Launcher.getReloadIntent(this));
    }

    public void onFeedback(View view) {
    }

    public void onOpenIabPage(View view) {
        openPurchaseScreen(view);
    }
    
    public void onRateUs(View view) {
        // Clears SHOW_RATE before opening the store page for this package.
        HiderPreferenceUtils.SHOW_RATE.of(view.getContext()).setValue(false);
        MarketUtils.openMarket(this, getPackageName(), true);
    }

    public void onResetPin(View view) {
        openVaultSetup();
    }

    public void onClickSelectIcon(View view) {
        // The vault app is captured before the picker opens and used to apply whichever item is
        // chosen.
        final VaultApp vaultApp = VaultManager.getInstance().getVaultApp(this);
        VaultDialogs.showSelectDialog(this, VaultManager.getInstance(),
                vaultItem ->
                {
                    applyVaultChange(vaultApp, this, vaultItem);
                });

    }

    /**
     * Sets the chosen item, then refreshes the vault row so it shows the new item's icon.
     */
    public final void applyVaultChange(final VaultApp vaultApp, final Context context, VaultItem vaultItem) {
        vaultApp.setCurrentItem(context, vaultItem);
        updateVaultEntry();
    }

    public void onClickRunningProcesses(View view) {
        startActivity(new Intent(this, RunningProcessesActivity.class));
    }

    public void onClickBatterySetting(View view) {
        // AppConfig is told about the visit before the system battery settings open.
        AppConfig.onBatterySetting();
        BatteryCompat.openBatterySettings(this, false);
    }

    public void onClickGalleryDataRestore(View view) {
        startActivity(new Intent(this, DataSettingActivity.class));
    }

    private void openPurchaseScreen(View view) {
        PurchaseManager.getInstance().showPurchase(this, true, true);
    }

    /**
     * Writes ten numbered messages, 0 to 9, to the crash logger, logs the Android ID, then throws
     * a RuntimeException so the crash arrives with that trail.
     */
    private void testCrash(View view) {
        for (int i = 0; i < 10; i++) {
            CrashLogger.getInstance().log("Test Crash log message " + i);
        }
        LogUtils.debug(LOG_TAG, "AndroidID: %s", DeviceUtils.getAndroidId(this));
        throw new RuntimeException("Test Crash");
    }

    public static String getLogTag() {
        return LOG_TAG;
    }

    /**
     * This two-argument form is called by the framework only for activities with a persistable
     * mode; it logs under its own message to tell the two apart.
     */
    @Override
    public void onRestoreInstanceState(@Nullable Bundle savedInstanceState, @Nullable PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
        Log.d(LOG_TAG, "onRestoreInstanceState2");
    }

    /**
     * Restores the saved view state, then logs.
     */
    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(LOG_TAG, "onRestoreInstanceState");
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the observer here ends the registration made in onCreate.
        HiderPreferenceUtils.LANGUAGE.removeObserver(languageListener);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the protection-dependent rows each time the screen returns, for example after
        // vault setup; the stealth and secure switches are also reloaded here rather than in
        // onCreate.
        refreshAllSettings();
        setupStealthSwitch();
        setupSecureSwitch();


    }

    public void onReinstall(View view) {
        // A reinstall dialog still showing is dismissed before a new one replaces the field.
        if (reinstallDialog != null && reinstallDialog.isShowing()) {
            reinstallDialog.dismiss();
        }

        reinstallDialog = new AlertDialog.Builder(this)
                .setIcon(0)
                .setTitle(R.string.dialog_reinstall_title)
                .setMessage(R.string.dialog_reinstall_message)
                .setPositiveButton(
                        R.string.dialog_reinstall_action,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                reinstallDialog.dismiss();
                                // Reinstall dismisses the dialog first, then finishes and kills
                                // the app's processes through exitApp.
                                SettingActivity.this.exitApp();
                            }
                        })
                .setNegativeButton(
                        R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                reinstallDialog.dismiss();
                            }
                        })
                .create();
        reinstallDialog.show();
        DialogHelper.styleDialog(this, reinstallDialog);
    }

    public void exitApp()
    {
        // The activity is finished before the processes are killed.
        this.finish();
        ProcessController.getInstance().killAllProcesses();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Only the up arrow acts; every item, including unhandled ones, is reported as consumed by
        // returning true.
        if (itemId == android.R.id.home) {
            this.finish();
        }

        return true;
    }

    public void onNotificationRadioButtonClicked(View view) {
        // Writes only when the tapped button ends up checked; for example, tapping summary while
        // checked stores method 1.
        boolean checked = ((RadioButton) view).isChecked();

        switch (view.getId()) {
            case R.id.notify_summary:
                if (checked) {
                    NotifySettings.getInstance().setNotifyMethod(1);
                }
                break;
            case R.id.notify_every:
                if (checked) {
                    NotifySettings.getInstance().setNotifyMethod(0);
                }
                break;
            case R.id.notify_silent:
                if (checked) {
                    NotifySettings.getInstance().setNotifyMethod(2);
                }
                break;
        }
    }

    private void showCopyDialog(View v) {
        // The device info text is captured once, so the copy action stores exactly what the dialog
        // shows.
        final String deviceInfo = DeviceInfoProvider.getInstance().getDeviceInfo();
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setIcon(0)
                .setTitle(this.getResources().getString(R.string.os_info_title))
                .setMessage(deviceInfo)
                .setPositiveButton(this.getResources().getString(R.string.ok),
                        (dialog1, which) -> copyToClipboard(deviceInfo, dialog1, which)
                )
                .setNegativeButton(this.getResources().getString(R.string.cancel),
                        (dialog1, which) ->
                        {
                            dialog1.dismiss();
                        })
                .create();

        dialog.show();
        DialogHelper.styleDialog(this, dialog);
    }

    public final void copyToClipboard(final String info, DialogInterface dialog1, int which) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Places the text on the clipboard as plain text labelled "copy", then closes the dialog.
        clipboard.setPrimaryClip(ClipData.newPlainText("copy", info));
        dialog1.dismiss();
    }

    /**
     * Static so it can serve as a method reference; true stores 1 and false stores 0, matching the
     * check in setupNotifySwitch.
     */
    public static void saveNotifyMode(CompoundButton buttonView, boolean isChecked) {
        int notifySet = isChecked ? 1 : 0;
        NotifySettings.getInstance().setNotifySwitch(notifySet);
    }
}
