/*
 * Drives SettingActivity through Robolectric. Each test seeds state such as remote preferences,
 * storage volumes, package manager entries or a vault PIN, then starts the screen. It clicks
 * entries and checks the saved preferences, window flags, dialogs and the intents that get
 * started. The helpers at the top find views, pop started intents from the shadow application,
 * press dialog buttons, and register fake storage volumes and launcher activities.
 */
package com.seltatra.hider.ui;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static com.seltatra.hider.utils.HiderPreferenceUtils.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.*;
import android.widget.*;

import com.android.launcher3.Launcher;
import com.gaia.ngallery.ui.DataSettingActivity;
import com.seltatra.commons.ui.settings.*;
import com.seltatra.commons.utils.DeviceInfoProvider;
import com.seltatra.gaia.ui.AppDetailsActivity;
import com.seltatra.gaia.ui.RunningProcessesActivity;
import com.seltatra.hider.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

import java.io.File;

import core.NotifySettings;
import feature.FeatureManager;
import remote.AppPrefs;
import vault.*;

/** The settings screen as a person uses it, then the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private SettingActivity start() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    /**
     * Generic, so callers get the view type they assign to without a cast.
     */
    private static <T extends View> T v(Activity a, int id) {
        return a.findViewById(id);
    }

    private static String summary(Activity a, int id) {
        return ((SettingEntryLayout) a.findViewById(id)).getSummary().toString();
    }

    /**
     * Finds an entry that has no id by its title, searching the siblings of the FAQ entry; an
     * unknown title fails the test.
     */
    private static View row(Activity a, String title) {
        ViewGroup list = (ViewGroup) a.findViewById(R.id.faq).getParent();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child instanceof SettingEntryLayout && ((SettingEntryLayout) child).getTitle().toString().equals(title)) return child;
        }
        throw new AssertionError("no entry " + title);
    }

    /**
     * Pops the next activity intent recorded by the shadow application, so each call consumes one;
     * calls must follow the clicks in the same order.
     */
    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Starts the target screen with the captured intent and reads the TextView that is the first
     * child of its content view.
     */
    private static String text(Class<? extends Activity> screen, Intent intent) {
        Activity a = Robolectric.buildActivity(screen, intent).setup().get();
        return ((TextView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idling the main looper runs whatever the button click posted before the test checks any
     * result.
     */
    private static void click(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SharedPreferences remote() {
        return AppPrefs.getInstance().getPreferences();
    }

    /**
     * Registers a volume marked primary, which is the one StorageManager.getDefaultStorage picks,
     * with the given root and state.
     */
    private void addStorage(File root, String state) {
        shadowOf(app.getSystemService(android.os.storage.StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("primary", root, "Storage", Process.myUserHandle(), state).setIsPrimary(true).build());
    }

    /**
     * Adds a second MAIN/LAUNCHER activity in the app's own package with its own icon, so the app
     * exposes two launcher entries to choose from.
     */
    private ComponentName addIconChoice() {
        ComponentName second = new ComponentName(app, "com.seltatra.hider.Calculator");
        ActivityInfo info = new ActivityInfo();
        info.packageName = app.getPackageName();
        info.name = second.getClassName();
        info.icon = R.drawable.ic_module_news;
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(second, filter);
        return second;
    }

    /**
     * Drives the real setup screen: it types the PIN, presses the OK button and checks that the
     * screen closed, which happens only for a non-empty PIN.
     */
    private static void setPin(String pin) {
        VaultSetupActivity setup = Robolectric.buildActivity(VaultSetupActivity.class).setup().get();
        setup.pin.setText(pin);
        ((ViewGroup) setup.pin.getParent()).getChildAt(1).performClick();
        assertTrue(setup.isFinishing());
    }

    @Test
    public void openScreen() {
        // enable_iab set to 1 shows the purchase entry, and vip_contact_us supplies one VIP row
        // under the en key.
        remote().edit().putLong("enable_iab", 1).putString("vip_contact_us",
                "{\"en\":[{\"title\":\"Chat\",\"summary\":\"VIP help\",\"url\":\"https://example.com/chat\"}]}").apply();
        // A fixed ANDROID_ID lets the summary be compared exactly.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        File root = new File(app.getFilesDir(), "sdcard");
        addStorage(root, Environment.MEDIA_MOUNTED);
        SettingActivity a = start();

        assertEquals(VISIBLE, v(a, R.id.iap).getVisibility());
        // With a mounted primary volume, the restore entry's summary is the volume's root path,
        // and the screen it opens names the same storage.
        assertEquals(root.getAbsolutePath(), summary(a, R.id.gallery_data_restore));
        v(a, R.id.gallery_data_restore).performClick();
        assertEquals("Storage: " + root.getAbsolutePath(), text(DataSettingActivity.class, next()));
        assertEquals("3.7.2_2767c621f(307022)", summary(a, R.id.version));
        assertEquals("a1b2c3", summary(a, R.id.android_id));
        // The id shown in the summary can be selected and copied.
        assertTrue(((SettingEntryLayout) v(a, R.id.android_id)).summary.isTextSelectable());
        // The single VIP row takes its title from the JSON, and tapping it opens the row's url.
        LinearLayout vip = v(a, R.id.vip_interactive_layout);
        assertEquals(1, vip.getChildCount());
        assertEquals("Chat", ((SettingEntryLayout) vip.getChildAt(0)).getTitle().toString());
        vip.getChildAt(0).performClick();
        assertEquals("https://example.com/chat", next().getDataString());
        // The language summary follows the LANGUAGE preference live: the default shows System
        // default, and setting de shows Deutsch without a restart.
        assertEquals("System default", summary(a, R.id.language));
        LANGUAGE.set(a, "de");
        assertEquals("Deutsch", summary(a, R.id.language));
        // The toolbar's home item closes the screen.
        a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(a.isFinishing());
    }

    @Test
    public void switchesPersist() {
        SettingActivity a = start();
        // One click flips each switch: hider goes off while hide-apps and lock turn on, so hider
        // starts on and the other two start off.
        v(a, R.id.hider_switch).performClick();
        v(a, R.id.hide_apps).performClick();
        v(a, R.id.lock).performClick();
        assertFalse(HIDER_ENABLED.of(a).getValue());
        assertTrue(HIDE_APPS.of(a).getValue() && LOCK_ENABLED.of(a).getValue());

        // Turning secure on clears ALLOW_SCREENSHOT and sets FLAG_SECURE on the window at once; a
        // second click clears the flag again.
        v(a, R.id.hider_secure).performClick();
        assertFalse(ALLOW_SCREENSHOT.of(a).getValue());
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        v(a, R.id.hider_secure).performClick();
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);

        ShortcutManager shortcuts = a.getSystemService(ShortcutManager.class);
        // The stealth shortcut switch adds exactly one dynamic shortcut, and the second click
        // removes it.
        v(a, R.id.logging_switch).performClick();
        assertTrue(STEALTH_SHORTCUT.of(a).getValue());
        assertEquals(1, shortcuts.getDynamicShortcuts().size());
        v(a, R.id.logging_switch).performClick();
        assertEquals(0, shortcuts.getDynamicShortcuts().size());

        // A new instance reads the saved values, showing the clicks were stored and not only
        // displayed.
        SettingActivity again = start();
        assertFalse(((SettingEntrySwitchLayout) v(again, R.id.hider_switch)).isChecked());
        assertTrue(((SettingEntrySwitchLayout) v(again, R.id.lock)).isChecked());
    }

    @Test
    public void notifications() {
        // required_apps names a helper package that is not installed yet.
        remote().edit().putString("required_apps", "com.example.helper").apply();
        SettingActivity a = start();
        v(a, R.id.notitify_switch).performClick();
        assertEquals(1, NotifySettings.getInstance().getNotifySwitch());

        // With the helper missing, the notify entry opens the helper's Play Store page.
        v(a, R.id.notify).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.example.helper", next().getDataString());
        NotifySettings.getInstance().setNotificationEnabled(false);
        PackageInfo helper = new PackageInfo();
        helper.packageName = "com.example.helper";
        helper.applicationInfo = new ApplicationInfo();
        helper.applicationInfo.packageName = helper.packageName;
        shadowOf(app.getPackageManager()).installPackage(helper);
        // Once the helper is installed, the package-added broadcast, delivered when the main
        // looper idles, leads to notifications being enabled.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.helper")));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(NotifySettings.getInstance().isNotificationEnabled());
    }

    @Test
    public void vaultProtectionAndIcon() {
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity a = controller.get();
        // Without a PIN the reset-PIN entry is disabled, yet onResetPin still opens the setup
        // screen.
        assertFalse(v(a, R.id.developer_pin).isEnabled());
        a.onResetPin(v(a, R.id.developer_pin));
        assertEquals(VaultSetupActivity.class.getName(), next().getComponent().getClassName());
        setPin("1234");
        // The entry's enabled state is refreshed on resume, so the activity is paused and resumed
        // after the PIN is set.
        controller.pause().resume();
        assertTrue(v(a, R.id.developer_pin).isEnabled());
        v(a, R.id.developer_pin).performClick();
        assertEquals(VaultSetupActivity.class.getName(), next().getComponent().getClassName());

        // In the protection-off dialog, neutral opens setup again, positive keeps protection, and
        // negative removes the PIN and disables the reset entry.
        a.showProtectionOffDialog();
        click(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(VaultSetupActivity.class.getName(), next().getComponent().getClassName());
        a.showProtectionOffDialog();
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(VaultManager.getInstance().isProtectionEnabled(a));
        a.showProtectionOffDialog();
        click(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(VaultManager.getInstance().isProtectionEnabled(a));
        assertFalse(v(a, R.id.developer_pin).isEnabled());

        // With two launcher choices, the change_icon_flag extra opens the icon picker when the
        // screen starts.
        ComponentName second = addIconChoice();
        SettingActivity b = Robolectric.buildActivity(SettingActivity.class,
                new Intent(app, SettingActivity.class).putExtra("change_icon_flag", true)).setup().get();
        assertEquals(R.drawable.ic_launcher, vaultIcon(b));
        CharSequence[] items = shadowOf(dialog()).getItems();
        // The Calculator item is located by its label rather than assumed to sit at a fixed index.
        int pick = items[0].toString().contains("Calculator") ? 0 : 1;
        shadowOf(dialog()).clickOnItem(pick);
        // Picking it makes the Calculator the current vault item, and the vault entry's icon
        // switches to that activity's icon.
        assertEquals(second.getClassName(), VaultManager.getInstance().getVaultApp(b).getCurrentItem(b).name);
        assertEquals(VISIBLE, v(b, R.id.vault).getVisibility());
        assertEquals(R.drawable.ic_module_news, vaultIcon(b));
    }

    private static int vaultIcon(Activity a) {
        // Reads which drawable resource the vault entry's icon was created from.
        return shadowOf(((SettingEntryRightIconLayout) a.findViewById(R.id.vault)).icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void linksAndScreens() {
        SettingActivity a = start();
        // FAQ opens the in-app web view, which loads the FAQ url string under the title FAQ.
        v(a, R.id.faq).performClick();
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, next()).setup().get();
        assertEquals(a.getString(R.string.url_faq), shadowOf(web.webView).getLastLoadedUrl());
        assertEquals("FAQ", web.getTitle().toString());

        v(a, R.id.running_proc).performClick();
        // The running-processes screen lists this process by its pid and package.
        assertTrue(text(RunningProcessesActivity.class, next()).contains(Process.myPid() + "  com.seltatra.hider"));
        row(a, "App details").performClick();
        assertTrue(text(AppDetailsActivity.class, next()).startsWith("Package: com.seltatra.hider"));
        v(a, R.id.battery_setting).performClick();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, next().getAction());
        // Rate us clears SHOW_RATE and opens the app's store page.
        row(a, "Rate us").performClick();
        assertFalse(SHOW_RATE.of(a).getValue());
        assertTrue(next().getDataString().endsWith("details?id=com.seltatra.hider"));

        v(a, R.id.language).performClick();
        // Choosing item 3 stores es and restarts at the launcher.
        shadowOf(dialog()).clickOnItem(3);
        assertEquals("es", LANGUAGE.get(a));
        assertEquals(Launcher.class.getName(), next().getComponent().getClassName());

        // Confirming the OS info dialog copies the device info text to the clipboard.
        v(a, R.id.os_info).performClick();
        click(AlertDialog.BUTTON_POSITIVE);
        ClipboardManager clipboard = a.getSystemService(ClipboardManager.class);
        assertEquals(DeviceInfoProvider.getInstance().getDeviceInfo(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Both entries show the same not-purchased message; the reset drops the previous dialog so
        // each check sees its own.
        for (int entry : new int[]{R.id.iap, R.id.version}) { // Premium, then the version entry
            ShadowAlertDialog.reset();
            v(a, entry).performClick();
            assertEquals("Not purchased", shadowOf(dialog()).getMessage().toString());
        }

        // Confirming Close all apps finishes the screen and kills this process.
        row(a, "Close all apps").performClick();
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void purchaseEntryShownOnlyForEnableIabOne() {
        for (long value : new long[]{0, 1, 2}) {
            remote().edit().putLong("enable_iab", value).apply();
            // Only 1 shows the entry: 0 and 2 both hide it, so a nonzero value other than 1 also
            // counts as off.
            assertEquals(value == 1 ? VISIBLE : GONE, v(start(), R.id.iap).getVisibility());
        }
    }

    @Test
    public void restoreEntryHiddenWithoutStorageAndKeepsItsSummaryWhileUnmounted() {
        // With no primary volume the entry is hidden; an unmounted volume shows it, with a fixed
        // summary in place of a path.
        assertEquals(GONE, v(start(), R.id.gallery_data_restore).getVisibility());
        addStorage(new File(app.getFilesDir(), "sdcard"), Environment.MEDIA_UNMOUNTED);
        SettingActivity a = start();
        assertEquals(VISIBLE, v(a, R.id.gallery_data_restore).getVisibility());
        assertEquals("Storage not mounted", summary(a, R.id.gallery_data_restore));
    }

    @Test
    public void emptyUrlHidesItsEntry() {
        SettingActivity a = start();
        SettingEntryLayout feedback = v(a, R.id.feedback);
        assertEquals(VISIBLE, feedback.getVisibility());
        // a framework string that is empty
        a.setupClickableLink(feedback, a.getResources().getIdentifier("config_feedbackIntentNameKey", "string", "android"));
        // setupClickableLink hides an entry whose url resource yields no text.
        assertEquals(GONE, feedback.getVisibility());
    }

    @Test
    public void vaultEntryShownOnlyAboveOneItem() {
        // A single launcher activity leaves nothing to choose, so the vault entry is hidden. With
        // two it shows, but stays disabled while no PIN is set.
        assertEquals(GONE, v(start(), R.id.vault).getVisibility());
        addIconChoice();
        SettingActivity a = start();
        assertEquals(VISIBLE, v(a, R.id.vault).getVisibility());
        assertFalse(v(a, R.id.vault).isEnabled());
    }

    @Test
    public void featureSwitchHiddenWhereUnsupportedAndDisabledWithoutProtection() {
        // The entry is hidden unless the device reports fingerprint hardware. Then it is shown but
        // fully disabled until a PIN exists, after which a click turns the feature on.
        assertEquals(GONE, v(start(), R.id.developer).getVisibility());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        SettingEntrySwitchLayout off = v(start(), R.id.developer);
        assertEquals(VISIBLE, off.getVisibility());
        assertFalse(off.isEnabled() || off.button.isEnabled());
        setPin("1234");
        SettingEntrySwitchLayout on = v(start(), R.id.developer);
        assertTrue(on.button.isEnabled());
        on.performClick();
        assertTrue(FeatureManager.getInstance().isEnabled(app));
    }

    @Test
    public void notifyRadiosMapToMethodsBothWays() {
        // Listed so that index i is the radio for notify method i.
        int[] radios = {2131297018, 2131297020, 2131297019};
        for (int method = 0; method < 3; method++) {
            NotifySettings.getInstance().setNotifyMethod(method);
            SettingActivity a = start();
            // Exactly the radio matching the stored method is checked.
            for (int i = 0; i < 3; i++) assertEquals(i == method, ((RadioButton) v(a, radios[i])).isChecked());
            // Clicking the next radio stores its index; for example, method 2 clicks radios[0] and
            // stores 0, which covers the wrap-around.
            v(a, radios[(method + 1) % 3]).performClick();
            assertEquals((method + 1) % 3, NotifySettings.getInstance().getNotifyMethod());
        }
    }
}
