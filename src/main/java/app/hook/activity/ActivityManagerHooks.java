/*
 * Intercepts activity-manager binder calls made by guest app code running inside the host and
 * reroutes them. Each nested class is a MethodHook that names one interface method through
 * getMethodName and may limit itself to guest or service processes through isSupported. A hook
 * then does one of four things: forwards the real call through method.invoke, rewrites arguments
 * first, answers from ActivityManagerService.get() or impl instead, or patches the system's result
 * in afterInvoke. Intent-carrying calls share one order of checks: wrapped intents are unwrapped
 * and passed through, system intents pass through, blocked intents get a neutral result, and all
 * others resolve against guest components first and host system apps second. StubReceiver and
 * StubServiceConnection keep the shared state: they map guest callbacks to proxies that must be
 * obtained on register or bind and released on unregister or unbind.
 */
package app.hook.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.webkit.MimeTypeMap;

import com.seltatra.commons.utils.ArgsUtils;
import com.seltatra.commons.utils.SdkVersions;
import com.seltatra.gaia.client.GProcessClient;
import com.seltatra.gaia.client.stub.FileProviderProxy;
import com.seltatra.gaia.client.stub.HostSupervisorChooserActivity;
import com.seltatra.gaia.client.stub.StubReceiver;
import com.seltatra.gaia.client.stub.StubServiceConnection;
import com.seltatra.gaia.helper.compat.ParceledListHelper;
import com.seltatra.gaia.helper.compat.StartResults;
import com.seltatra.gaia.helper.compat.bit32bit64.RecentTasksCompat;
import com.seltatra.gaia.helper.utils.ComponentUtils;
import com.seltatra.gaia.helper.utils.PkgUtils;
import com.seltatra.gaia.naked.compat.android.app.PendingIntentCompat2;
import com.seltatra.gaia.naked.compat.android.content.ContentProviderHolderCompat2;
import com.seltatra.gaia.naked.metadata.android.content.pm.UserInfoCAG;
import com.seltatra.gaia.remote.GaiaTaskInfo;
import com.seltatra.gaia.remote.StubProcessInfo;
import com.seltatra.gaia.server.Gaia32bit64bitProvider;
import com.seltatra.gaia.server.GaiaGuestContentProviderProxy;

import cache.ConfigHolder;
import cache.IconCache;
import caller.CallerIdentity;
import config.AppConfig;
import core.GaiaContext;
import core.GaiaEnvironment;
import hook.MethodHook;
import installer.ProcessController;
import intents.GuestIntentHelper;
import intents.IntentDeliveryCheck;
import manager.ActivityManagerService;
import manager.ClientRecord;
import analytics.CrashLogger;
import manager.ForegroundNotifier;
import manager.PermissionManager;
import policy.IntentPolicy;
import provider.ProviderWrapper;
import uri.UriPermissionArgs;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Holds no state of its own. Many hooks have an int constructor that does the same as the
 * no-argument one; subclasses call super(0) through it.
 */
public class ActivityManagerHooks {

    /**
     * Records the destruction with the guest activity service before the system hears of it, and
     * returns the system's result unchanged. If the guest bookkeeping throws, the real call is not
     * made.
     */
    public static class ActivityDestroyedHook extends MethodHook {

        public ActivityDestroyedHook() {}

        public ActivityDestroyedHook(int unused) {}

        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            IBinder token = (IBinder) args[0];
            ActivityManagerService.get().activityDestroyed(token);
            return method.invoke(who, args);
        }

        @Override
        public String getMethodName() {
            return "activityDestroyed";
        }
    }

    /**
     * Splits finishing into two phases. invoke notifies the guest service before the system
     * finishes the activity, and afterInvoke reports again with the finish-task flag once the real
     * call has returned.
     */
    public static class FinishActivityHook extends MethodHook {
        public static String tag = "asdf-" + FinishActivityHook.class.getSimpleName();

        public FinishActivityHook() {}

        public FinishActivityHook(int unused) {}

        @Override
        public boolean isSupported() {
            return isGuestProcess();
        }

        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            IBinder token = (IBinder) args[0];
            ActivityManagerService.get().finishActivity(token);
            return method.invoke(who, args);
        }

        @Override
        public Object afterInvoke(Object receiver, Method method, Object[] args, Object result) throws Throwable {
            IBinder token = (IBinder) args[0];
            // The finish-task value is taken only when a fourth argument exists and is an Integer.
            // For a three-argument signature, or a non-Integer in that slot, 0 is reported.
            int finishTaskFlag = 0;
            if (args.length >= 4 && args[3] instanceof Integer)
                finishTaskFlag = (Integer) args[3];

            ActivityManagerService.get().afterFinishActivity(token, finishTaskFlag);
            return result;
        }

        @Override
        public String getMethodName() {
            return "finishActivity";
        }

    }

    /**
     * The answer comes entirely from the guest record kept for the activity token, and the system
     * is never asked. For a token the service doesn't know, the result is whatever its
     * getCallingPackage gives.
     */
    public static class GetCallingPackageHook extends MethodHook {
        public static String tag = "asdf-" + GetCallingPackageHook.class.getSimpleName();

        public GetCallingPackageHook() {}

        public GetCallingPackageHook(int unused) {}

        @Override
        public boolean isSupported() {
            return isGuestProcess();
        }

        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            IBinder token = (IBinder) args[0];
            String caller = ActivityManagerService.get().getCallingPackage(token);
            getGuestPackageName();
            return caller;
        }

        @Override
        public String getMethodName() {
            return "getCallingPackage";
        }
    }

    /**
     * Forwards the request unchanged, but any failure of the real call is swallowed and 0 is
     * returned, so orientation requests never raise into guest code.
     */
    public static class SetRequestedOrientationHook extends MethodHook {
        public final static String tag = "asdf-" + SetRequestedOrientationHook.class.getSimpleName();

        public SetRequestedOrientationHook() {}

        public SetRequestedOrientationHook(int unused) {}

        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            try {
                return method.invoke(who, args);
            } catch (Throwable e) {
                return 0;
            }
        }

        @Override
        public String getMethodName() {
            return "setRequestedOrientation";
        }
    }

    /**
     * The real method is never reached, because every call ends in a RuntimeException.
     */
    public static class NavigateUpToHook extends MethodHook {

        public NavigateUpToHook() {}

        public NavigateUpToHook(int unused) {}

        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            throw new RuntimeException("Call navigateUpTo!!!!");
        }
        @Override
        public String getMethodName() {
            return "navigateUpTo";
        }
    }

    /**
     * Builds the recent-task list from the host's own recent tasks rather than the real call. For
     * each task the guest service knows by id, it overwrites the stub components with the guest's
     * top activity, base activity and base intent.
     */
    public static class GetRecentTasksHook extends MethodHook {
        public final static String tag = "asdf-" + GetRecentTasksHook.class.getSimpleName();

        public GetRecentTasksHook() {}

        public GetRecentTasksHook(int unused) {}

        @SuppressLint("NewApi")
        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            // The first two arguments are the maximum count and the flags; they are passed
            // straight to RecentTasksCompat for the host context.
            int maxCount = (Integer) args[0];
            int flags = (Integer) args[1];

            List<ActivityManager.RecentTaskInfo> recentTaskInfos = RecentTasksCompat.getRecentTasks(AppConfig.getHostContext(), maxCount, flags);

            for (ActivityManager.RecentTaskInfo info : recentTaskInfos) {
                GaiaTaskInfo guestTask = ActivityManagerService.get().getTaskInfo(info.id);
                if (guestTask != null) {
                    // show the guest activities of the task instead of the stub ones
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        try {
                            RecentTaskTopActivityPatcher.apply(info, guestTask.topActivity);
                            RecentTaskBaseActivityPatcher.apply(info, guestTask.baseActivity);
                        } catch (Throwable e) {
                        }
                    }

                    // This block runs on every version. Each task's patch failures are ignored
                    // separately, so one bad entry leaves the rest of the list patched.
                    try {
                        RecentTaskActivityPatcher.apply(info, guestTask.baseActivity);
                        RecentTaskIntentPatcher.apply(info, guestTask.baseIntent);
                    } catch (Throwable e) {
                    }
                }
            }

            // The list is returned in the container the hooked signature declares: it is wrapped
            // by ParceledListHelper when the method returns a parceled list, and returned as a
            // plain List otherwise.
            if (ParceledListHelper.returnsParceledList(method)) {
                return ParceledListHelper.toParceledList(recentTaskInfos);
            }
            return recentTaskInfos;
        }

        @Override
        public String getMethodName() {
            return "getRecentTasks";
        }
    }

    /**
     * Answers from the guest service for the guest user id only, so a guest sees just the
     * processes that service reports. The system is never called, and the method is synchronized
     * on the hook instance.
     */
    public static class GetRunningAppProcessesHook extends MethodHook {
        public final static String tag = "asdf-" + GetRunningAppProcessesHook.class.getSimpleName();

        @Override
        public boolean isSupported() {
            return isGuestProcess();
        }

        @Override
        public synchronized Object invoke(Object who, Method method, Object... args) throws Throwable {
            int userId = getGuestUserId();

            return ActivityManagerService.get().getRunningAppProcesses(userId);
        }

        @Override
        public String getMethodName() {
            return "getRunningAppProcesses";
        }
    }

    /**
     * Maps guest content-provider lookups onto stub providers hosted in stub processes.
     * Authorities for host-side or system providers pass through, and non-system host providers
     * are hidden.
     */
    public static class GetContentProviderHook extends MethodHook {
        public final static String tag = "asdf-" + GetContentProviderHook.class.getSimpleName();

        public GetContentProviderHook() {}

        public GetContentProviderHook(int unused) {}

        @Override
        public boolean isSupported() {
            return isGuestProcess();
        }

        /**
         * The authority is at index 2 from Q on, where index 1 holds the calling package, and at
         * index 1 before that. GetContentProviderExternalHook overrides this to 0.
         */
        public int getProviderIndex() {
            if (SdkVersions.isAtLeastQ()) {
                return 2;
            }
            return 1;
        }

        /**
         * Reserves a stub process for the guest provider's package and process name. A vpid of -1
         * means none could be had, and the lookup then yields null.
         */
        public static Object invokeForNewProvider(String name, int index, int userId, ProviderInfo info, Object who, Method method, Object... args) throws Throwable {
            StubProcessInfo spInfo = ActivityManagerService.get().obtainStubProcess(info.packageName, info.processName, userId);
            if (spInfo.vpid == -1) {
                return null;
            }
            // The authority argument is swapped for the stub authority of that stub process, so
            // the system connects to the stub provider living there instead of looking for the
            // guest authority it doesn't know.
            args[index] = AppConfig.getStubAuthority(spInfo.vpid, spInfo.spacePkgName);

            Object ret = method.invoke(who, args);
            if (ret == null) {
                return null;
            }

            // The holder's ProviderInfo is replaced with the guest one so the client sees the
            // guest authority and package. When the holder carries no provider interface, it is
            // returned with only this info replaced.
            ContentProviderHolderCompat2.Util.setInfo(ret, info);
            if (ContentProviderHolderCompat2.Util.getProvider(ret) != null) {
                // hand out the guest provider instead of the stub one
                IInterface provider = ActivityManagerService.impl.getStubProvider(userId, info);
                // When the guest service can't supply the guest provider, the whole lookup yields
                // null rather than a holder pointing at the stub.
                if (provider == null) {
                    return null;
                }
                ContentProviderHolderCompat2.Util.setProvider(ret, provider);
            }
            return ret;
        }

        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            int index = getProviderIndex();
            String name = (String) args[index];
            int userId = getGuestUserId();
            // On Q and later the calling package at index 1 is reported as the host package. The
            // index check keeps this off for the external variant: there the index is 0, so
            // args[1] stays as it is.
            if (SdkVersions.isAtLeastQ() && index == 2) {
                args[1] = getHostPackageName();
            }

            // The checks run in order: a fixed supervisor provider authority, the 32/64-bit bridge
            // and stub authorities, and any authority starting with the host package name all go
            // to the system unchanged apart from the package fix above.
            if ("com.app.hider.master.locker.gaia.provider.GProcessSupervisorProvider".equals(name)) {
                return method.invoke(who, args);
            }
            if (Gaia32bit64bitProvider.isAuthority(name) || AppConfig.isStubAuthority(name)) {
                return method.invoke(who, args);
            }
            if (name.startsWith(getHostPackageName())) {
                return method.invoke(who, args);
            }

            // Guest resolution includes disabled components, so a disabled guest provider still
            // gets a stub process instead of falling through to the system.
            ProviderInfo info = MethodHook.resolveGuestProvider(name, PackageManager.MATCH_DISABLED_COMPONENTS, userId);
            if (info != null) {
                return invokeForNewProvider(name, index, userId, info, who, method, args);
            } else {
                // The name is not a guest authority, so the system's answer is used only when it
                // belongs to a system app. In that case the provider is wrapped by
                // ProviderWrapper; if the provider is null, the holder still comes back with a
                // null provider.
                Object ret = method.invoke(who, args);
                if (ret == null) {
                    return null;
                }

                IInterface provider = ContentProviderHolderCompat2.Util.getProvider(ret);
                ProviderInfo fakeInfo = ContentProviderHolderCompat2.Util.getInfo(ret);
                if (fakeInfo != null && PkgUtils.isSystemApp(fakeInfo.applicationInfo)) {
                    if (provider != null) {
                        provider = ProviderWrapper.wrap(true, fakeInfo.authority, provider);
                    }
                    ContentProviderHolderCompat2.Util.setProvider(ret, provider);
                    return ret;
                } else {
                    // A provider from a non-system app is reported as missing by returning null,
                    // so guests can't reach other installed apps' providers this way.
                    return null;
                }
            }
        }

        @Override
        public String getMethodName() {
            return "getContentProvider";
        }
    }

    /**
     * Reuses the whole lookup path of GetContentProviderHook, with the authority read from index
     * 0. Because the index is not 2, the calling-package rewrite never runs for this variant.
     */
    public static class GetContentProviderExternalHook extends GetContentProviderHook {

        public GetContentProviderExternalHook() {
            super(0);
        }

        @Override
        public boolean isSupported() {
            return isGuestProcess();
        }

        @Override
        public int getProviderIndex() {
            return 0;
        }

        @Override
        public String getMethodName() {
            return "getContentProviderExternal";
        }
    }

    /**
     * Handles two kinds of receiver token. GaiaBinder tokens belong to broadcasts delivered by the
     * guest service, while other tokens may belong to receivers registered through StubReceiver.
     */
    public static class FinishReceiverHook extends MethodHook {

        public final static String tag = "asdf-" + FinishReceiverHook.class.getSimpleName();

        @Override
        public boolean isSupported() {
            return isGuestProcess();
        }

        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            IBinder token = (IBinder) args[0];
            if (token instanceof GaiaContext.GaiaBinder) {
                // A guest-delivered broadcast is completed with the guest service using this
                // process's token from GProcessClient rather than the broadcast token. The system
                // is not called and null is returned.
                IBinder peerToken = GProcessClient.get().getToken();
                int resultCode = (int) args[1];
                String resultData = (String) args[2];
                Bundle resultExtras = (Bundle) args[3];
                boolean resultAbort = (boolean) args[4];
                int flags = 0;
                // The flags value exists only in signatures with six or more arguments and
                // defaults to 0 otherwise.
                if (args.length >= 6)
                    flags = (int) args[5];
                ActivityManagerService.get().finishReceiver(peerToken, resultCode, resultData, resultExtras, resultAbort, flags);
            } else {
                // A known stub receiver is removed from the registry and replaced by its proxy
                // binder, so the system finishes the broadcast it actually delivered to that
                // proxy. Unknown tokens pass through as they are.
                StubReceiver stubReceiver = StubReceiver.find(token, false, false);
                if (stubReceiver != null) {
                    StubReceiver.remove(token);
                    args[0] = stubReceiver.getProxy().asBinder();
                }
                return method.invoke(who, args);
            }
            return null;
        }

        @Override
        public String getMethodName() {
            return "finishReceiver";
        }
    }

    /**
     * Sends guest broadcasts through the guest service, or lets them reach the system directly.
     * Relative to the intent index, the layout is: +1 resolved type, +2 result receiver, +3 result
     * code, +4 result data, +5 result extras, +6 required permissions.
     */
    public static class BroadcastIntentHook extends MethodHook {

        public final static String tag = "asdf-" + BroadcastIntentHook.class.getSimpleName();

        public BroadcastIntentHook() {}

        public BroadcastIntentHook(int unused) {}

        @Override
        public boolean isSupported() {
            return isGuestProcess();
        }

        /**
         * The intent is at index 1 here; BroadcastIntentWithFeatureHook moves it to 2, and every
         * other position shifts with it.
         */
        public int getIntentIndex() {
            return 1;
        }

        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            int intentIndex = getIntentIndex();
            Intent intent = (Intent) args[intentIndex];
            if (GuestIntentHelper.isWrapped(intent)) {
                GuestIntentHelper.unwrap(intent);
                return method.invoke(who, args);
            } else if (ComponentUtils.isSystemIntent(intent)) {
                return method.invoke(who, args);
            } else if (IntentPolicy.isBlocked(intent)) {
                // A blocked intent is dropped and 0 is returned without any broadcast.
                return 0;
            } else {
                String resolvedType = (String) args[intentIndex + 1];
                IInterface resultTo = (IInterface) args[intentIndex + 2];

                // The resolved type is folded into the intent, so the guest service and the system
                // see the same data and type pair that the system would have resolved with.
                intent.setDataAndType(intent.getData(), resolvedType);

                if (ConfigHolder.provider.get() != null) {
                    ConfigHolder.provider.get();
                }

                String action = intent.getAction();
                boolean skip = false;
                // Actions in either pass-through set skip the guest service and are sent by the
                // system itself.
                if (action != null && (IntentPolicy.passThroughActions.contains(action) || IntentPolicy.passThroughExtraActions.contains(action))) {
                    skip = true;
                }
                StubReceiver stubReceiver = null;
                // The result receiver is wrapped in a stub before either path is taken, so both
                // the system and the guest service deliver ordered results through the same proxy
                // object.
                if (resultTo != null) {
                    stubReceiver = StubReceiver.obtain(resultTo, false);
                    args[intentIndex + 2] = stubReceiver.getProxy();
                }
                if (skip) {
                    // these actions go to the system directly, without a required permission
                    Object element = args[intentIndex + 6];
                    // On the pass-through path, a required-permission argument is cleared only
                    // when it is a String or String array; other types in that slot are left
                    // alone.
                    if (element instanceof String || element instanceof String[]) {
                        args[intentIndex + 6] = null;
                    }
                    return method.invoke(who, args);
                }

                int resultCode = (int) args[intentIndex + 3];
                String resultData = (String) args[intentIndex + 4];
                Bundle resultExtras = (Bundle) args[intentIndex + 5];
                // The sticky flag is the last Boolean argument, and the serialized flag must sit
                // just before it. For example, if the last Boolean is at index 10, serialized is
                // read from args[9]. This holds across signatures whose trailing arguments differ.
                int stickyIndex = ArgsUtils.indexOfLast(args, Boolean.class);
                boolean serialized = (boolean) args[stickyIndex - 1];
                boolean sticky = (boolean) args[stickyIndex];
                int userId = getGuestUserId();
                // Broadcasts that are not passed through are delivered only by the guest service
                // for the guest user, and the system never sees them.
                return ActivityManagerService.get().broadcastIntent(intent, stubReceiver, resultCode, resultData, resultExtras, serialized, sticky, userId);
            }
        }

        @Override
        public String getMethodName() {
            return "broadcastIntent";
        }

    }

    public static class BroadcastIntentWithFeatureHook extends BroadcastIntentHook {

        public BroadcastIntentWithFeatureHook() {
            super(0);
        }

        @Override
        public int getIntentIndex() {
            return 2;
        }

        @Override
        public String getMethodName() {
            return "broadcastIntentWithFeature";
        }
    }

    /**
     * Registers one guest receiver in two places at once. The filter is split, and the part the
     * system understands is registered with the system while the rest goes to the guest service,
     * both through the same stub receiver. The positions are fixed for this signature.
     */
    public static class RegisterReceiverHook extends MethodHook {

        public final static String tag = "asdf-" + RegisterReceiverHook.class.getSimpleName();

        public static final int connectionIndex = 2;
        public static final int filterIndex = 3;
        public static final int callerIndex = 4;

        @Override
        public boolean isSupported() {
            return isGuestProcess();
        }

        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            IInterface caller = (IInterface) args[0];
            IntentFilter filter = (IntentFilter) args[filterIndex];
            IInterface connection = (IInterface) args[connectionIndex];
            String callerPkg = (String) args[callerIndex];

            StubReceiver stubReceiver = null;
            if (connection != null) {
                // The receiver is replaced by its stub proxy before anything is registered.
                // Unregistering later looks the stub up again and passes the same proxy to the
                // system.
                stubReceiver = StubReceiver.obtain(connection, true);
                args[connectionIndex] = stubReceiver.getProxy();
            }
            // [0]: part registered at the system, [1]: part registered at the guest service
            IntentFilter[] filters = GuestIntentHelper.splitFilter(filter);

            Intent sticky = null;
            if (filters[1] != null) {
                // The guest service only gets the guest part of the filter. If nothing remains for
                // the system, the real call is skipped entirely.
                sticky = ActivityManagerService.get().registerReceiver(caller, stubReceiver, filters[1], callerPkg);
            }
            if (filters[0] != null) {
                args[filterIndex] = filters[0];
                UriPermissionArgs.fixPackageArgs(args);
                // After the package arguments are fixed, the caller package argument is cleared
                // for the system registration.
                args[callerIndex] = null;
                Intent back = (Intent) method.invoke(who, args);
                // A sticky intent from the system is preferred. The guest service's sticky intent
                // is returned only when the system part is absent or matched nothing sticky.
                if (back != null)
                    return back;
            }
            return sticky;
        }

        @Override
        public String getMethodName() {
            return "registerReceiver";
        }
    }

    /**
     * Same two-sided registration as RegisterReceiverHook. The argument positions are fixed once
     * at class initialisation and shift by one from S on: connection 4, filter 5, caller 6,
     * against 3, 4, 5 earlier.
     */
    public static class RegisterReceiverWithFeatureHook extends MethodHook {

        public static final int connectionIndex = SdkVersions.isAtLeastS() ? 4 : 3;
        public static final int filterIndex = SdkVersions.isAtLeastS() ? 5 : 4;
        public static final int callerIndex = SdkVersions.isAtLeastS() ? 6 : 5;

        @Override
        public boolean isSupported() {
            return isGuestProcess();
        }

        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            IInterface caller = (IInterface) args[0];
            IntentFilter filter = (IntentFilter) args[filterIndex];
            IInterface connection = (IInterface) args[connectionIndex];
            String callerPkg = (String) args[callerIndex];

            StubReceiver stubReceiver = null;
            if (connection != null) {
                stubReceiver = StubReceiver.obtain(connection, true);
                args[connectionIndex] = stubReceiver.getProxy();
            }
            // [0]: part registered at the system, [1]: part registered at the guest service
            IntentFilter[] filters = GuestIntentHelper.splitFilter(filter);

            Intent sticky = null;
            if (filters[1] != null) {
                sticky = ActivityManagerService.get().registerReceiver(caller, stubReceiver, filters[1], callerPkg);
            }
            if (filters[0] != null) {
                args[filterIndex] = filters[0];
                UriPermissionArgs.fixPackageArgs(args);
                args[callerIndex] = null;
                Intent back = (Intent) method.invoke(who, args);
                if (back != null)
                    return back;
            }

            return sticky;
        }

        @Override
        public String getMethodName() {
            return "registerReceiverWithFeature";
        }
    }

    /**
     * Releases the stub created at registration and gives its proxy to the system, so the system
     * unregisters the object it actually holds. The guest service drops its registration as well.
     * Receivers that were never wrapped pass through unchanged.
     */
    public static class UnregisterReceiverHook extends MethodHook {

        @Override
        public boolean isSupported() {
            return isGuestProcess();
        }

        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            IInterface resultTo = (IInterface) args[0];
            StubReceiver stubReceiver = StubReceiver.release(resultTo);
            if (stubReceiver != null) {
                args[0] = stubReceiver.getProxy();
                ActivityManagerService.get().unregisterReceiver(stubReceiver);
            }
            return method.invoke(who, args);
        }

        @Override
        public String getMethodName() {
            return "unregisterReceiver";
        }
    }

    /**
     * Never asks the system. Each call builds a new user info through a reflective constructor
     * with id 0, name "user" and flags 1. If that construction fails, the stack trace is printed
     * and null is returned.
     */
    public static class GetCurrentUserHook extends MethodHook {

        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            int gaiaUid = 0;
            String gaiaUserName = "user";
            int gaiaUserFlag = 1;

            try {
                return UserInfoCAG.G.ctor().newInstance(gaiaUid, gaiaUserName, gaiaUserFlag);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public String getMethodName() {
            return "getCurrentUser";
        }
    }

    /**
     * Every caller is told the current user id is 0, without asking the system.
     */
    public static class GetCurrentUserIdHook extends MethodHook {

        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            int gaiaUserId = 0;
            return gaiaUserId;
        }

        @Override
        public String getMethodName() {
            return "getCurrentUserId";
        }
    }

    /**
     * Unlike recent tasks, the system's own running-task list is patched in place, with guest top
     * and base activities for tasks known to the guest service. There is no version gate or
     * try/catch here, so a patcher failure propagates to the caller.
     */
    public static class GetTasksHook extends MethodHook {
        public final static String tag = "asdf-" + GetTasksHook.class.getSimpleName();

        public GetTasksHook() {}

        public GetTasksHook(int unused) {}

        @Override
        public boolean isSupported() {
            return isGuestProcess();
        }

        @SuppressLint("NewApi")
        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            List<ActivityManager.RunningTaskInfo> taskInfos = (List<ActivityManager.RunningTaskInfo>) method.invoke(who, args);
            for (ActivityManager.RunningTaskInfo info : taskInfos) {
                GaiaTaskInfo guestTask = ActivityManagerService.get().getTaskInfo(info.id);
                if (guestTask != null) {
                    RunningTaskPatcher.apply(info, guestTask.topActivity);
                    RunningTaskBaseActivityPatcher.apply(info, guestTask.baseActivity);
                }
            }
            return taskInfos;
        }

        @Override
        public String getMethodName() {
            return "getTasks";
        }
    }

    public static class GetAppTasksHook extends MethodHook {

        public GetAppTasksHook() {}

        public GetAppTasksHook(int unused) {}

        @Override
        public boolean isSupported() {
            return isGuestProcess();
        }

        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            // The package argument is always replaced with the host package, so the system returns
            // the host's app tasks.
            args[0] = getHostPackageName();
            return method.invoke(who, args);
        }

        @Override
        public String getMethodName() {
            return "getAppTasks";
        }
    }

    /**
     * Relabels the guest's task in the host's recents. The label comes from the guest application
     * with " [Dual]" or " [Hidden]" appended, and the icon from IconCache, while the primary color
     * of the requested description is kept.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static class SetTaskDescriptionHook extends MethodHook {

        public final static String tag = "asdf-" + SetTaskDescriptionHook.class.getSimpleName();

        public SetTaskDescriptionHook() {}

        public SetTaskDescriptionHook(int unused) {}

        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            ActivityManager.TaskDescription td = (ActivityManager.TaskDescription) args[1];

            td.getLabel();
            td.getIcon();

            Bitmap icon = null;
            String label = null;
            GaiaEnvironment environment = GaiaEnvironment.get();
            // Without a guest context, or if any step throws, the original description is passed
            // through. For a dual package labelled "Notes", the task reads "Notes [Dual]" with the
            // dual icon.
            Context c = GaiaContext.get().context;
            if (c != null) {
                try {
                    label = c.getApplicationInfo().loadLabel(c.getPackageManager()).toString();
                    if (environment.isDualPackage(c.getPackageName())) {
                        label += " [Dual]";
                        icon = IconCache.get().getDualIcon(c.getPackageName(), false);
                    } else {
                        label += " [Hidden]";
                        icon = IconCache.get().getHiddenIcon(c.getPackageName(), false);
                    }
                    td = new ActivityManager.TaskDescription(
                            label,
                            icon,
                            td.getPrimaryColor());
                } catch (Throwable e) {

                }
            }
            args[1] = td;
            return method.invoke(who, args);
        }

        @Override
        public boolean isSupported() {
            return isGuestProcess();
        }

        @Override
        public String getMethodName() {
            return "setTaskDescription";
        }
    }

    public static class GetTaskForActivityHook extends MethodHook {

        public GetTaskForActivityHook() {}

        public GetTaskForActivityHook(int unused) {}

        @Override
        public boolean isSupported() {
            return isGuestProcess();
        }

        /**
         * A negative answer from the guest service means it has no task for the token; in that
         * case the system is asked instead.
         */
        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            IBinder arg = (IBinder) args[0];
            int r = ActivityManagerService.get().getTaskForActivity(arg);
            if (r >= 0)
                return r;
            return method.invoke(who, args);
        }

        @Override
        public String getMethodName() {
            return "getTaskForActivity";
        }
    }

    public static class GetActivityClassForTokenHook extends MethodHook {

        public GetActivityClassForTokenHook() {}

        public GetActivityClassForTokenHook(int unused) {}

        @Override
        public boolean isSupported() {
            return isGuestProcess();
        }

        /**
         * The class name comes only from the guest service's record of the token; there is no
         * system fallback.
         */
        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            IBinder token = (IBinder) args[0];
            return ActivityManagerService.get().getActivityClassForToken(token);
        }

        @Override
        public String getMethodName() {
            return "getActivityClassForToken";
        }
    }

    /**
     * Has no isSupported override. The service list for the guest user comes from the guest
     * service, and its list is unwrapped with getList.
     */
    public static class GetServicesHook extends MethodHook {
        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            int maxNum = (int) args[0];
            int flags = (int) args[1];

            int userId = getGuestUserId();
            return ActivityManagerService.get().getServices(maxNum, flags, userId).getList();
        }

        @Override
        public String getMethodName() {
            return "getServices";
        }
    }

    public static class GetIntentSenderHook extends MethodHook {
        public final static String tag = "asdf-" + GetIntentSenderHook.class.getSimpleName();

        @Override
        public boolean isSupported() {
            return isGuestProcess();
        }

        /**
         * Creates pending intents through the guest service. Layout: args[0] is forwarded as the
         * service's first argument, 1 package, 3 result who, 4 request code, 5 intents, 6 resolved
         * types, 7 flags, options the first Bundle. The guest user id is passed second.
         */
        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            int userId = (int) args[0];
            String packageName = (String) args[1];
            // One fixed package name short-circuits to null without creating anything.
            if ("com.google.example.invalidpackage".equals(packageName))
                return null;

            String resultWho = (String) args[3];

            int requestCode = (int) args[4];

            Intent[] intents = null;

            Object intentsArg = args[5];
            // An intents argument that is not an Intent array leaves intents null for the service
            // call.
            if (intentsArg instanceof Intent[])
                intents = (Intent[]) intentsArg;
            String[] resolvedTypes = (String[]) args[6];
            int flags = (int) args[7];
            Bundle options = (Bundle) ArgsUtils.getFirst(args, Bundle.class);

            int myUserId = getGuestUserId();
            PendingIntent res = ActivityManagerService.get().getIntentSender(userId, myUserId, packageName, resultWho, requestCode, intents, resolvedTypes, flags, options);
            if (res == null)
                return null;
            // The hooked method hands back the sender object, not a PendingIntent, so the target
            // held inside the service's PendingIntent is extracted. A null PendingIntent becomes
            // null.
            return PendingIntentCompat2.Util.getMTarget(res);
        }

        @Override
        public String getMethodName() {
            return "getIntentSender";
        }
    }

    public static class GetIntentSenderWithFeatureHook extends MethodHook {
        public final static String tag = "asdf-" + GetIntentSenderWithFeatureHook.class.getSimpleName();

        public GetIntentSenderWithFeatureHook() {}

        public GetIntentSenderWithFeatureHook(int unused) {}

        @Override
        public boolean isSupported() {
            return isGuestProcess();
        }

        /**
         * Same flow as GetIntentSenderHook, with every position from result who onward shifted by
         * one: 4 result who, 5 request code, 6 intents, 7 resolved types, 8 flags. Here the guest
         * user id goes second to the service.
         */
        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            int type = (int) args[0];
            String packageName = (String) args[1];
            if ("com.google.example.invalidpackage".equals(packageName))
                return null;

            String resultWho = (String) args[4];

            int requestCode = (int) args[5];

            Intent[] intents = null;

            Object intentsArg = args[6];
            if (intentsArg instanceof Intent[])
                intents = (Intent[]) intentsArg;
            String[] resolvedTypes = (String[]) args[7];
            int flags = (int) args[8];
            Bundle options = (Bundle) ArgsUtils.getFirst(args, Bundle.class);

            int userId = getGuestUserId();
            PendingIntent res = ActivityManagerService.get().getIntentSender(type, userId, packageName, resultWho, requestCode, intents, resolvedTypes, flags, options);
            if (res == null)
                return null;
            return PendingIntentCompat2.Util.getMTarget(res);
        }

        @Override
        public String getMethodName() {
            return "getIntentSenderWithFeature";
        }
    }

    /**
     * Reuses the shifted layout and flow of GetIntentSenderWithFeatureHook unchanged, under
     * another method name.
     */
    public static class GetIntentSenderWithSourceTokenHook extends GetIntentSenderWithFeatureHook {
        public final static String tag = "asdf-" + GetIntentSenderWithSourceTokenHook.class.getSimpleName();

        public GetIntentSenderWithSourceTokenHook() {
            super(0);
        }

        @Override
        public boolean isSupported() {
            return isGuestProcess();
        }

        @Override
        public String getMethodName() {
            return "getIntentSenderWithSourceToken";
        }
    }

    /**
     * Every start variant below runs StartActivityHook.invoke. That method finds the intent,
     * result binder, package and options by type and position search, so differing argument
     * layouts of these signatures need no extra code.
     */
    public static class StartActivityAsUserHook extends StartActivityHook {
        public final static String tag = "asdf-" + StartActivityAsUserHook.class.getSimpleName();

        public StartActivityAsUserHook() {
            super(0);
        }

        public StartActivityAsUserHook(int unused) {
            super(0);
        }

        @Override
        public String getMethodName() {
            return "startActivityAsUser";
        }
    }

    public static class StartVoiceActivityHook extends StartActivityHook {

        public StartVoiceActivityHook() {
            super(0);
        }

        public StartVoiceActivityHook(int unused) {
            super(0);
        }

        /**
         * Adds nothing of its own; the voice start takes exactly the plain start path.
         */
        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            return super.invoke(who, method, args);
        }

        @Override
        public String getMethodName() {
            return "startVoiceActivity";
        }
    }

    public static class StartActivityAsUserWithFeatureHook extends StartActivityHook {

        public StartActivityAsUserWithFeatureHook() {
            super(0);
        }

        public StartActivityAsUserWithFeatureHook(int unused) {
            super(0);
        }

        @Override
        public String getMethodName() {
            return "startActivityAsUserWithFeature";
        }
    }

    public static class StartActivityWithFeatureHook extends StartActivityHook {

        public StartActivityWithFeatureHook() {
            super(0);
        }

        public StartActivityWithFeatureHook(int unused) {
            super(0);
        }

        @Override
        public String getMethodName() {
            return "startActivityWithFeature";
        }
    }

    public static class StartActivityAsCallerHook extends StartActivityHook {

        public StartActivityAsCallerHook() {
            super(0);
        }

        public StartActivityAsCallerHook(int unused) {
            super(0);
        }

        @Override
        public String getMethodName() {
            return "startActivityAsCaller";
        }
    }

    public static class StartActivityAndWaitHook extends StartActivityHook {
        public final static String tag = "asdf-" + StartActivityAndWaitHook.class.getSimpleName();

        public StartActivityAndWaitHook() {
            super(0);
        }

        public StartActivityAndWaitHook(int unused) {
            super(0);
        }

        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            return super.invoke(who, method, args);
        }

        @Override
        public String getMethodName() {
            return "startActivityAndWait";
        }
    }

    public static class StartNextMatchingActivityHook extends StartActivityHook {
        public final static String tag = "asdf-" + StartNextMatchingActivityHook.class.getSimpleName();

        public StartNextMatchingActivityHook() {
            super(0);
        }

        public StartNextMatchingActivityHook(int unused) {
            super(0);
        }

        /**
         * The system is never asked for a next match, and false is always returned.
         */
        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            return false;
        }

        @Override
        public String getMethodName() {
            return "startNextMatchingActivity";
        }
    }

    public static class StartActivityWithConfigHook extends StartActivityHook {
        public final static String tag = "asdf-" + StartActivityWithConfigHook.class.getSimpleName();

        public StartActivityWithConfigHook() {
            super(0);
        }

        public StartActivityWithConfigHook(int unused) {
            super(0);
        }

        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            return super.invoke(who, method, args);
        }

        @Override
        public String getMethodName() {
            return "startActivityWithConfig";
        }
    }

    public static class SetActivityLocusContextHook extends MethodHook {
        @Override
        public boolean isSupported() {
            return isGuestProcess();
        }

        /**
         * The call is swallowed and 0 is returned; the system never receives it.
         */
        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            return 0;
        }

        @Override
        public String getMethodName() {
            return "setActivityLocusContext";
        }
    }

    /**
     * Starts a batch of guest activities through the guest service alone.
     */
    public static class StartActivitiesHook extends MethodHook {
        public final static String tag = "asdf-" + StartActivitiesHook.class.getSimpleName();

        public StartActivitiesHook() {}

        public StartActivitiesHook(int unused) {}

        @Override
        public boolean isSupported() {
            return isGuestProcess();
        }

        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            // Arguments are located by type: the first Intent array, the first String array, the
            // first IBinder at or after index 2 as result target, and the first Bundle as options.
            // No result binder gives a null target.
            Intent[] intents = (Intent[]) ArgsUtils.getFirst(args, Intent[].class);
            int length = intents.length;
            String[] resolvedTypes = (String[]) ArgsUtils.getFirst(args, String[].class);
            int tokenIndex = ArgsUtils.indexOfFrom(args, IBinder.class, 2);
            IBinder resultTo = tokenIndex != -1 ? (IBinder) args[tokenIndex] : null;
            Bundle options = (Bundle) ArgsUtils.getFirst(args, Bundle.class);
            return ActivityManagerService.get().startActivities(intents, resolvedTypes, resultTo, options, getGuestUserId());
        }

        @Override
        public String getMethodName() {
            return "startActivities";
        }
    }

    public static class StartActivityIntentSenderHook extends MethodHook {
        public final static String tag = "asdf-" + StartActivityIntentSenderHook.class.getSimpleName();

        public StartActivityIntentSenderHook() {}

        public StartActivityIntentSenderHook(int unused) {}

        @Override
        public boolean isSupported() {
            return isGuestProcess();
        }

        /**
         * Lets the guest service start activities from an intent sender, then still makes the
         * system call with the fill-in intent and options removed. The system's result is what the
         * caller gets.
         */
        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            IBinder sender = PendingIntentCompat2.Util.getIIntentSenderBinder(args[1]);
            int intentIndex = getIntentIndex();
            Intent fillInIntent = (Intent) args[intentIndex];
            String resolvedType = (String) args[intentIndex + 1];
            IBinder resultTo = (IBinder) args[intentIndex + 2];
            String resultWho = (String) args[intentIndex + 3];
            // The layout follows the intent index: +1 resolved type, +2 result target, +3 result
            // who, +4 request code, +5 flags mask, +6 flags values.
            int requestCode = (Integer) args[intentIndex + 4];
            int flagsMask = (Integer) args[intentIndex + 5];
            int flagsValues = (Integer) args[intentIndex + 6];
            int optionsIndex = ArgsUtils.indexOfLast(args, Bundle.class);
            Bundle options;
            // Options come from the last Bundle argument, and only when it sits after index 0.
            // That slot is cleared for the system call so the options reach only the guest
            // service.
            if (optionsIndex > 0) {
                options = (Bundle) args[optionsIndex];
                args[optionsIndex] = null;
            } else {
                options = null;
            }
            // the guest service gets the fill-in intent and options, the system call goes on without them
            args[intentIndex] = null;
            ActivityManagerService.get().startActivityIntentSender(sender, fillInIntent, resolvedType, resultTo, resultWho, requestCode, flagsMask, flagsValues, options);
            return method.invoke(who, args);
        }

        /**
         * From O on, the fill-in intent moves from index 2 to 3, and every relative position in
         * invoke moves with it.
         */
        public final int getIntentIndex() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return 3;
            }
            return 2;
        }

        @Override
        public String getMethodName() {
            return "startActivityIntentSender";
        }
    }

    /**
     * Decides where each activity start goes: the host, the guest service, the system, or nowhere.
     * Subclasses reuse this whole path.
     */
    public static class StartActivityHook extends MethodHook {
        public static final String packageScheme = "package";
        public static final String fileScheme = "file";

        public StartActivityHook() {}

        public StartActivityHook(int unused) {}

        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            // The intent is searched from index 1 onward, so a first argument is never taken for
            // it. Without any Intent, the start is reported as canceled.
            final int index = ArgsUtils.indexOfFrom(args, Intent.class, 1);
            if (index < 0) {
                return StartResults.START_CANCELED;
            }
            Intent intent = (Intent) args[index];
            // A host launch intent starts the host's own activity through the guest service and
            // reports 0, so it never goes through guest resolution.
            if (ComponentUtils.isHostLaunchIntent(intent)) {
                ActivityManagerService.get().startHostActivity(intent);
                return 0;
            }

            if (GuestIntentHelper.isWrapped(intent)) {
                GuestIntentHelper.unwrap(intent);
                return method.invoke(who, args);
            }

            String resolvedType = (String) args[index + 1];
            // The resolved type is folded into the intent so that guest resolution below matches
            // on the same type the system would have used.
            intent.setDataAndType(intent.getData(), resolvedType);
            // The result target is the first IBinder at or after index 2. The result who and
            // request code are read from the next two slots only when a target exists; otherwise
            // they stay null and -1.
            final int resultToBinderArgPos = ArgsUtils.indexOfFrom(args, IBinder.class, 2);
            IBinder resultTo = null;
            if (resultToBinderArgPos >= 0) {
                resultTo = (IBinder) args[resultToBinderArgPos];
            }
            final int userId = getGuestUserId();
            String resultWho = null;
            int requestCode = -1;
            Bundle options = (Bundle) ArgsUtils.getFirst(args, Bundle.class);

            if (resultTo != null) {
                resultWho = (String) args[resultToBinderArgPos + 1];
                requestCode = (int) args[resultToBinderArgPos + 2];
            }

            // Intents handled inside the guest framework
            if (GuestIntentHelper.isInternalIntent(intent)) {
                // Internal intents are started with no result who and request code -1, so no
                // result is routed back even when a target exists.
                return ActivityManagerService.get().startActivity(intent, resultTo, null, -1, options, userId);
            }
            // Intents left to the system
            else if (ComponentUtils.isSystemIntent(intent)) {
                return method.invoke(who, args);
            }
            // Blocked intents
            else if (IntentPolicy.isBlocked(intent)) {
                return StartResults.START_CANCELED;
            }

            // Installing an apk file is taken over by the guest installer
            if (Intent.ACTION_INSTALL_PACKAGE.equals(intent.getAction()) ||
                    (Intent.ACTION_VIEW.equals(intent.getAction())
                            && "application/vnd.android.package-archive".equals(intent.getType()))) {
                // An apk install is tried in the guest installer first. Only a successful install
                // stops the start with 0; a failed one, or data that isn't a file: uri, continues
                // down the usual path.
                if (isBlockedFileUri(intent)) {
                    return 0;
                }
            }
            // Uninstalling a package is taken over by the guest installer
            if (Intent.ACTION_UNINSTALL_PACKAGE.equals(intent.getAction()) ||
                    Intent.ACTION_DELETE.equals(intent.getAction())) {
                // Only package: uris are taken over. A successful guest uninstall reports 0, and
                // otherwise the start continues.
                if (packageScheme.equals(intent.getScheme()) && isBlockedPackageUri(intent)) {
                    return 0;
                }
            }

            if (HostSupervisorChooserActivity.isChooserIntent(intent)) {
                // The result target, request and options are recorded before the system shows the
                // chooser, so the chosen target can be launched for the guest user.
                HostSupervisorChooserActivity.prepare(intent, resultTo, resultWho, requestCode, options, userId);
                return method.invoke(who, args);
            }

            // Content uris handed to other apps have to be reachable from outside the guest
            if (	(MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction()) ||
                    MediaStore.ACTION_VIDEO_CAPTURE.equals(intent.getAction()))
                    && !prepareCaptureClip(intent)) {
                // Capture intents first try a file-provider proxy uri. Only when that yields none
                // (prepareCaptureClip returns false) is the output uri rewritten to the guest
                // content-provider form.
                redirectContentUri(intent);
            }
            if(	Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null
                    && intent.getData().toString().contains("content://")
                    && !prepareContentUriData(intent)) {
                // View intents with content data follow the same two-step rule.
                // prepareContentUriData returns true without change when there is no type or the
                // type is unknown to MimeTypeMap, so redirection only happens for known types
                // whose proxy lookup failed.
                redirectContentUri(intent);
            }
            // The calling package is reported as the host package
            int packageIndex = ArgsUtils.indexOfFirst(args, String.class);
            // The first String argument is reported as the host package, so the system attributes
            // the start to the host.
            if (packageIndex >= 0) {
                args[packageIndex] = getHostPackageName();
            }

            if (intent.getScheme() != null && intent.getScheme().equals(packageScheme) && intent.getData() != null ) {
                if(intent.getAction() != null && intent.getAction().startsWith("android.settings.") ) {
                    // settings screens are opened for the host package
                    intent.setData(Uri.parse("package:" + getHostPackageName()));
                }
            }

            ResolveInfo info = MethodHook.resolveGuestActivity(intent);
            if (info == null || info.activityInfo == null) {
                // An intent that matches no guest activity is retargeted to the host package name
                // and resolved once more. Only a successful redirect triggers the second lookup.
                if (ComponentUtils.redirectPackage(intent, GaiaEnvironment.hostApp.getPackageName())) {
                    info = MethodHook.resolveGuestActivity(intent);
                }
            }

            if (info != null && info.activityInfo != null) {
                int r = ActivityManagerService.get().startActivity(intent, resultTo, resultWho, requestCode, options, getGuestUserId());
                // A failed start of a guest activity sends a canceled result to the caller when it
                // asked for one (request code at least 0). Any nonzero code counts as failure.
                if (r != 0 && resultTo != null && requestCode >= 0) {
                    ActivityManagerService.impl.sendCanceledResult(resultTo, resultWho, requestCode);
                }
                // On success, the new activity's open enter and exit animations are looked up in
                // its theme's window animation style and applied on the calling activity. If the
                // attribute doesn't resolve or anything throws, the default transition stays.
                if (resultTo != null && r == 0) {
                    ClientRecord record = ActivityManagerService.impl.getClientRecord(resultTo);
                    if (record != null && record.activity != null) {
                        // use the open animation of the started activity's theme
                        try {
                            ActivityInfo activityInfo = info.activityInfo;
                            TypedValue out = new TypedValue();
                            Resources.Theme theme = record.activity.getResources().newTheme();
                            theme.applyStyle(activityInfo.getThemeResource(), true);
                            boolean resolved = theme.resolveAttribute(android.R.attr.windowAnimationStyle, out, true);
                            if (resolved)
                            {
                                TypedArray windowStyle = theme.obtainStyledAttributes(out.data,
                                        new int[]{
                                                android.R.attr.activityOpenEnterAnimation,
                                                android.R.attr.activityOpenExitAnimation
                                        });
                                record.activity.overridePendingTransition(windowStyle.getResourceId(0, 0), windowStyle.getResourceId(1, 0));
                                windowStyle.recycle();
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                }
                return r;
            }

            // An intent no guest activity handles goes to the system only when a system app
            // resolves it. Anything else is canceled, so guests can't open non-system host apps
            // this way.
            ResolveInfo info2 = MethodHook.resolveHostActivity(intent);
            if (info2 != null && info2.activityInfo != null && PkgUtils.isSystemApp(info2.activityInfo.applicationInfo)) {
                return method.invoke(who, args);
            }

            return StartResults.START_CANCELED;
        }

        /**
         * Here "blocked" means taken over: it returns true only for a file: uri whose guest
         * install did not fail. For example, a content: uri returns false and leaves the system
         * path open.
         */
        public final boolean isBlockedFileUri(Intent intent) {
            Uri uri = intent.getData();
            if(fileScheme.equals(uri.getScheme())) {
                File file = new File(uri.getPath());
                if (!ProcessController.get().installPackage(file.getPath(), 0).isFailed())
                    return true;
            }
            return false;
        }

        /**
         * The package name is the scheme-specific part, so "package:com.example" gives
         * "com.example". True only when the guest uninstall succeeded.
         */
        public final boolean isBlockedPackageUri(Intent intent) {
            Uri uri = intent.getData();
            if (packageScheme.equals(uri.getScheme())) {
                String packageWanted = uri.getSchemeSpecificPart();
                if (ProcessController.get().uninstallPackage(packageWanted)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Since && binds tighter than ||, the content-data check applies only to ACTION_VIEW;
         * either capture action matches on its own.
         */
        public final boolean isMediaOrViewIntent(Intent intent) {
            return	MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction()) ||
                    MediaStore.ACTION_VIDEO_CAPTURE.equals(intent.getAction()) ||
                    Intent.ACTION_VIEW.equals(intent.getAction()) &&
                            intent.getData() != null && intent.getData().toString().contains("content://");
        }

        /**
         * Returns false only when a clip uri exists but has no file-provider proxy. With no usable
         * clip uri nothing is changed and true is returned, so the caller leaves the intent as it
         * is.
         */
        public final boolean prepareCaptureClip(Intent intent) {
            Uri orig = null;
            if(intent.getClipData() != null) {
                ClipData clipData = intent.getClipData();
                int count = clipData.getItemCount();
                // The scan stops at the first item whose uri is non-null and non-empty. If none
                // qualifies, orig holds the last item's uri, which fails the check below.
                for(int i = 0; i < count; ++i) {
                    ClipData.Item item = clipData.getItemAt(i);
                    orig = item.getUri();
                    if(orig != null && !orig.toString().isEmpty())
                        break;
                }
            }

            if(orig == null || orig.toString().isEmpty()) {
            }
            else {
                Uri proxyUri = FileProviderProxy.getProxyUri(getGuestPackageName(), orig);
                if(proxyUri == null)
                    return false;

                // EXTRA_OUTPUT is replaced only when the intent already carries it, while the clip
                // data is always replaced by a single raw uri item holding the proxy.
                if(intent.hasExtra(MediaStore.EXTRA_OUTPUT))
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, proxyUri);
                ClipData clipData = ClipData.newRawUri(null, proxyUri);
                intent.setClipData(clipData);
            }

            return true;
        }

        /**
         * True means nothing more is needed: missing data or type, or a type MimeTypeMap doesn't
         * know, leaves the intent untouched. False only when no proxy uri exists.
         */
        public final boolean prepareContentUriData(Intent intent) {
            Uri uri = intent.getData();
            if(uri == null || intent.getType() == null)
                return true;

            if(!MimeTypeMap.getSingleton().hasMimeType(intent.getType()))
                return true;

            Uri proxyUri = FileProviderProxy.getProxyUri(getGuestPackageName(), uri);
            if(proxyUri == null) {
                return false;
            }
            intent.setData(proxyUri);

            return true;
        }

        /**
         * The fallback when no proxy uri could be made. Capture intents get their first usable
         * clip uri mapped to the guest content-provider uri, both in EXTRA_OUTPUT when present and
         * as the new clip data. View intents get their data mapped, under the same type guards as
         * prepareContentUriData.
         */
        public final void redirectContentUri(Intent intent) {
            if(	MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction()) ||
                    MediaStore.ACTION_VIDEO_CAPTURE.equals(intent.getAction())) {
                Uri orig = null;
                if(intent.getClipData() != null) {
                    ClipData clipData = intent.getClipData();
                    int count = clipData.getItemCount();
                    for(int i = 0; i < count; ++i) {
                        ClipData.Item item = clipData.getItemAt(i);
                        orig = item.getUri();
                        if(orig != null && !orig.toString().isEmpty())
                            break;
                    }
                }

                Uri guestUri = GaiaGuestContentProviderProxy.toGuestUri(orig);
                if(intent.hasExtra(MediaStore.EXTRA_OUTPUT))
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, guestUri);

                ClipData clipData = ClipData.newRawUri(null, guestUri);
                intent.setClipData(clipData);
            }
            else {
                Uri uri = intent.getData();
                if(uri == null || intent.getType() == null)
                    return;
                if(!MimeTypeMap.getSingleton().hasMimeType(intent.getType()))
                    return;

                Uri guestUri = GaiaGuestContentProviderProxy.toGuestUri(uri);
                intent.setData(guestUri);
            }
        }

        @Override
        public String getMethodName() {
            return "startActivity";
        }
    }

    public static class OverridePendingTransitionHook extends MethodHook {

        public OverridePendingTransitionHook() {}

        public OverridePendingTransitionHook(int unused) {}

        @Override
        public boolean isSupported() {
            return isGuestProcess();
        }

        /**
         * The package arguments are adjusted, but the system call is never made and null is
         * returned, so guest transition overrides have no effect.
         */
        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            UriPermissionArgs.fixPackageArgs(args);
            return null;
        }

        @Override
        public String getMethodName() {
            return "overridePendingTransition";
        }
    }

    /**
     * Routes foreground requests of guest services to the guest service with a notification
     * prepared for display, and tells the caller 0. The system only sees requests from host
     * components.
     */
    public static class SetServiceForegroundHook extends MethodHook {

        public final static String tag = "asdf-" + SetServiceForegroundHook.class.getSimpleName();

        @Override
        public boolean isSupported() {
            return isGuestProcess();
        }

        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            final ComponentName serviceComponent = (ComponentName) args[0];

            final IBinder token = (IBinder) args[1];
            final int id = (int) args[2];
            final Notification notification = (Notification) args[3];

            if (ComponentUtils.isHostComponent(serviceComponent)) {
                return method.invoke(who, args);
            }

            // args[4] is a boolean on old releases and a flag mask later on
            Object arg4 = args[4];
            final boolean removeNotification;
            // A Boolean in args[4] is the remove flag itself. From N on an Integer is a flag mask:
            // 1, which is STOP_FOREGROUND_REMOVE, means remove, and 0 means keep. Any other shape
            // means keep.
            if (arg4 instanceof Boolean) {
                removeNotification = (boolean) arg4;
            }
            else if (SdkVersions.isAtLeastN()) {
                if (arg4 instanceof Integer) {
                    removeNotification = ((int) arg4 & Service.STOP_FOREGROUND_REMOVE) != 0;
                } else {
                    removeNotification = false;
                }
            } else {
                removeNotification = false;
            }

            // The notification is prepared even when it is being removed. The guest service hears
            // of the request only when the notification stays and preparation produced one.
            final Notification callerNotification = ForegroundNotifier.get().prepareNotification(id, notification, getGuestPackageName());
            if (!removeNotification && callerNotification != null) {
                ActivityManagerService.get().setServiceForeground(token, id, callerNotification);
            }

            return 0;
        }

        @Override
        public String getMethodName() {
            return "setServiceForeground";
        }

    }

    /**
     * Gives a guest service's binder through the guest service. The system is asked only for
     * wrapped or system intents, or for services of host system apps, and always with the package
     * arguments fixed. Anything else gets null.
     */
    public static class PeekServiceHook extends MethodHook {
        public final static String tag = "asdf-" + PeekServiceHook.class.getSimpleName();

        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            final Intent intent = (Intent) args[0];

            if (GuestIntentHelper.isWrapped(intent)) {
                GuestIntentHelper.unwrap(intent);
                UriPermissionArgs.fixServicePackageArgs(args);
                return method.invoke(who, args);
            } else if (ComponentUtils.isSystemIntent(intent)) {
                UriPermissionArgs.fixServicePackageArgs(args);
                return method.invoke(who, args);
            } else if (IntentPolicy.isBlocked(intent)) {
                return null;
            }

            final String resolvedType = (String) args[1];

            intent.setDataAndType(intent.getData(), resolvedType);

            ResolveInfo info = resolveGuestService(intent);
            if (info != null && info.serviceInfo != null) {
                final int userId = getGuestUserId();
                return ActivityManagerService.get().peekService(intent, userId);
            }

            ResolveInfo info2 = resolveHostService(intent);
            if (info2 != null && info2.serviceInfo != null && PkgUtils.isSystemApp(info2.serviceInfo.applicationInfo)) {
                UriPermissionArgs.fixServicePackageArgs(args);
                return method.invoke(who, args);
            }

            return null;
        }

        @Override
        public String getMethodName() {
            return "peekService";
        }
    }

    /**
     * Binds guest services through a stub. The system binds the stub service with a proxy
     * connection, while the guest service binds the real guest service for the same connection.
     * Layout: 0 caller, 1 token, 2 intent, 3 resolved type, 4 connection, and bind flags read by
     * BindArgs from index 5.
     */
    public static class BindServiceHook extends MethodHook {
        public final static String tag = "asdf-" + BindServiceHook.class.getSimpleName();

        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            final IInterface caller = (IInterface) args[0];
            final IBinder token = (IBinder) args[1];
            final Intent service = (Intent) args[2];

            if (GuestIntentHelper.isWrapped(service)) {
                GuestIntentHelper.unwrap(service);
                UriPermissionArgs.fixServicePackageArgs(args);
                return method.invoke(who, args);
            } else if (ComponentUtils.isSystemIntent(service)) {
                UriPermissionArgs.fixServicePackageArgs(args);
                return method.invoke(who, args);
            } else if (IntentPolicy.isBlocked(service)) {
                return 0;
            }

            final String resolvedType = (String) args[3];
            IInterface conn = (IInterface) args[4];
            final BindArgs bindArgs = BindArgs.read(args, 5, SdkVersions.isAtLeastU());

            service.setDataAndType(service.getData(), resolvedType);

            ResolveInfo info = resolveGuestService(service);

            if (info != null && info.serviceInfo != null) {
                final int userId = getGuestUserId();
                // The guest service turns the intent into a stub service intent. Null means it
                // can't host this service, and the bind reports 0.
                Intent proxyServiceIntent = ActivityManagerService.get().prepareServiceIntent(service, null, false, userId);
                if (proxyServiceIntent == null) {
                    return 0;
                }

                ServiceInfo destServiceInfo = info.serviceInfo;
                ComponentUtils.toComponentName(destServiceInfo);

                StubServiceConnection connection = StubServiceConnection.obtain(conn);
                // bind flags with the top bit set are narrowed to the low 31 bits
                if (SdkVersions.isAtLeastN() && (bindArgs.getFlags() & Context.BIND_EXTERNAL_SERVICE) != 0) {
                    bindArgs.maskFlags(Integer.MAX_VALUE);
                    bindArgs.write(args, 5);
                }

                // The system binds the stub service with the proxy intent, type and stub
                // connection, and its return value is discarded.
                args[2] = proxyServiceIntent;
                args[3] = proxyServiceIntent.getType();
                args[4] = connection.getProxy();

                UriPermissionArgs.fixServicePackageArgs(args);

                method.invoke(who, args);

                // The guest bind uses the original guest intent and decides the result. A result
                // of 0 or less drops the stub connection so no dead entry stays in the registry.
                int r = ActivityManagerService.impl.bindService(caller.asBinder(), token, service, connection, bindArgs.getFlags(), null, userId);
                if (r <= 0)
                    StubServiceConnection.remove(conn);
                return r;
            }

            ResolveInfo info2 = resolveHostService(service);
            // Services not hosted by the guest service are bound by the system only when they
            // belong to a system app; otherwise the bind reports 0.
            if (info2 != null && info2.serviceInfo != null && PkgUtils.isSystemApp(info2.serviceInfo.applicationInfo)) {
                UriPermissionArgs.fixServicePackageArgs(args);
                return method.invoke(who, args);
            }

            return 0;
        }

        @Override
        public String getMethodName() {
            return "bindService";
        }
    }

    /**
     * Same two-sided bind as BindServiceHook, plus a calling package taken from the last String
     * argument and passed to both prepareServiceIntent and the guest bind.
     */
    public static class BindServiceInstanceHook extends MethodHook {
        public final static String tag = "asdf-" + BindServiceInstanceHook.class.getSimpleName();

        public BindServiceInstanceHook() {}

        public BindServiceInstanceHook(int unused) {}

        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            final int callingPackageIndex = ArgsUtils.indexOfLast(args, String.class);
            final IInterface caller = (IInterface) args[0];
            final IBinder token = (IBinder) args[1];
            final Intent service = (Intent) args[2];

            // Any intent whose action contains the advertising-identifier action prefix is
            // answered with 0, and nothing is bound.
            if (service.getAction() != null && service.getAction().contains("com.google.android.gms.ads.identifier")) {
                return 0;
            }

            if (GuestIntentHelper.isWrapped(service)) {
                GuestIntentHelper.unwrap(service);
                UriPermissionArgs.fixServicePackageArgs(args);
                return method.invoke(who, args);
            } else if (ComponentUtils.isSystemIntent(service)) {
                UriPermissionArgs.fixServicePackageArgs(args);
                return method.invoke(who, args);
            } else if (IntentPolicy.isBlocked(service)) {
                return 0;
            }

            final String resolvedType = (String) args[3];
            IInterface conn = (IInterface) args[4];
            final BindArgs bindArgs = BindArgs.read(args, 5, SdkVersions.isAtLeastU());
            final String callingPackage = (String) args[callingPackageIndex];

            service.setDataAndType(service.getData(), resolvedType);

            ResolveInfo info = resolveGuestService(service);

            if (info != null && info.serviceInfo != null) {
                final int userId = getGuestUserId();
                Intent proxyServiceIntent = ActivityManagerService.get().prepareServiceIntent(service, callingPackage, false, userId);
                if (proxyServiceIntent == null) {
                    return 0;
                }

                ServiceInfo destServiceInfo = info.serviceInfo;
                ComponentUtils.toComponentName(destServiceInfo);

                StubServiceConnection connection = StubServiceConnection.obtain(conn);
                // bind flags with the top bit set are narrowed to the low 31 bits
                if (SdkVersions.isAtLeastN() && (bindArgs.getFlags() & Context.BIND_EXTERNAL_SERVICE) != 0) {
                    bindArgs.maskFlags(Integer.MAX_VALUE);
                    bindArgs.write(args, 5);
                }

                args[2] = proxyServiceIntent;
                args[3] = proxyServiceIntent.getType();
                args[4] = connection.getProxy();

                UriPermissionArgs.fixServicePackageArgs(args);
                method.invoke(who, args);

                int r = ActivityManagerService.impl.bindService(caller.asBinder(), token, service, connection, bindArgs.getFlags(), callingPackage, userId);
                if (r <= 0)
                    StubServiceConnection.remove(conn);
                return r;
            }

            ResolveInfo info2 = resolveHostService(service);
            if (info2 != null && info2.serviceInfo != null && PkgUtils.isSystemApp(info2.serviceInfo.applicationInfo)) {
                UriPermissionArgs.fixServicePackageArgs(args);
                return method.invoke(who, args);
            }

            return 0;
        }

        @Override
        public String getMethodName() {
            return "bindServiceInstance";
        }


    }

    /**
     * Reuses the instance-bind path unchanged, including the calling package from the last String
     * argument.
     */
    public static class BindIsolatedServiceHook extends BindServiceInstanceHook {

        public BindIsolatedServiceHook() {
            super(0);
        }

        @Override
        public String getMethodName() {
            return "bindIsolatedService";
        }
    }

    public static class CheckPermissionHook extends MethodHook {
        public final static String tag = "asdf-" + CheckPermissionHook.class.getSimpleName();

        @Override
        public boolean isSupported() {
            return isGuestProcess();
        }

        /**
         * The answer comes from PermissionManager for the current caller identity. Pid and uid
         * arguments are ignored and the system is not asked.
         */
        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            final String permission = (String) args[0];
            return PermissionManager.get().checkPermission(permission, CallerIdentity.current());
        }

        @Override
        public String getMethodName() {
            return "checkPermission";
        }
    }

    public static class CheckPermissionWithTokenHook extends MethodHook {

        @Override
        public boolean isSupported() {
            return isGuestProcess();
        }

        /**
         * Decided the same way as checkPermission; the token argument plays no part.
         */
        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            final String permission = (String) args[0];
            return PermissionManager.get().checkPermission(permission, CallerIdentity.current());
        }

        @Override
        public String getMethodName() {
            return "checkPermissionWithToken";
        }
    }

    public static class CheckUriPermissionHook extends MethodHook {

        @Override
        public boolean isSupported() {
            return isGuestProcess();
        }

        /**
         * The system call still happens, but its answer is replaced with 0, which is
         * PackageManager.PERMISSION_GRANTED.
         */
        @Override
        public Object afterInvoke(Object who, Method method, Object[] args, Object result) throws Throwable {
            return 0;
        }

        @Override
        public String getMethodName() {
            return "checkUriPermission";
        }
    }

    public static class CheckGrantUriPermissionHook extends MethodHook {

        @Override
        public boolean isSupported() {
            return isGuestProcess();
        }

        /**
         * Only the package arguments are adjusted; the decision stays with the system.
         */
        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            UriPermissionArgs.fixPackageArgs(args);
            return method.invoke(who, args);
        }

        @Override
        public String getMethodName() {
            return "checkGrantUriPermission";
        }
    }

    public static class GetPackageForTokenHook extends MethodHook {

        public GetPackageForTokenHook() {}

        public GetPackageForTokenHook(int unused) {}

        /**
         * The guest service's package for the token wins. The system is asked only when the
         * service returns null.
         */
        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            IBinder token = (IBinder) args[0];
            String pkg = ActivityManagerService.get().getPackageForToken(token);
            if (pkg != null) {
                return pkg;
            }
            return method.invoke(who, args);
        }

        @Override
        public String getMethodName() {
            return "getPackageForToken";
        }
    }

    public static class PublishContentProvidersHook extends MethodHook {
        @Override
        public boolean isSupported() {
            return isGuestProcess();
        }

        /**
         * Passes through unchanged; the hook only exists for guest processes.
         */
        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            return method.invoke(who, args);
        }

        @Override
        public String getMethodName() {
            return "publishContentProviders";
        }
    }

    public static class UnstableProviderDiedHook extends MethodHook {

        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            // A null first argument is answered with 0 without reaching the system.
            if (args[0] == null)
                return 0;
            return method.invoke(who, args);
        }

        @Override
        public String getMethodName() {
            return "unstableProviderDied";
        }
    }

    /**
     * Starts guest services the same two-sided way binds work: the system starts the stub with a
     * proxy intent, and the result returned comes from the guest service's start. Layout: 0
     * caller, 1 intent, 2 resolved type.
     */
    public static class StartServiceHook extends MethodHook {
        public final static String tag = "asdf-" + StartServiceHook.class.getSimpleName();

        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            final IInterface caller = (IInterface) args[0];
            final Intent service = (Intent) args[1];

            if (GuestIntentHelper.isWrapped(service)) {
                GuestIntentHelper.unwrap(service);
                UriPermissionArgs.fixServicePackageArgs(args);
                return method.invoke(who, args);
            } else if (ComponentUtils.isSystemIntent(service)) {
                UriPermissionArgs.fixServicePackageArgs(args);
                return method.invoke(who, args);
            } else if (IntentPolicy.isBlocked(service)) {
                return null;
            }

            final String resolvedType = (String) args[2];
            boolean requireForeground = false;
            int requireForegroundIndex;
            // From O on, the first Boolean argument is the foreground requirement. Before O there
            // is no such slot, so the index stays -1 and nothing is written back.
            if (SdkVersions.isAtLeastO()) {
                requireForegroundIndex = ArgsUtils.indexOfFirst(args, Boolean.class);
                if (requireForegroundIndex >= 0) {
                    requireForeground = (boolean) args[requireForegroundIndex];
                }
            } else {
                requireForegroundIndex = -1;
            }

            service.setDataAndType(service.getData(), resolvedType);
            ResolveInfo info = resolveGuestService(service);


            if (info != null && info.serviceInfo != null) {
                final int userId = getGuestUserId();
                Intent proxyServiceIntent = ActivityManagerService.get().prepareServiceIntent(service, null, requireForeground, userId);
                if (proxyServiceIntent == null) {
                    return null;
                }

                // The foreground flag given to the system is recomputed from the proxy intent, not
                // copied from the guest's request, so the stub start matches what the stub intent
                // requires.
                final boolean proxyRequiresForeground = IntentDeliveryCheck.requiresForeground(proxyServiceIntent);

                args[1] = proxyServiceIntent;
                args[2] = proxyServiceIntent.getType();
                UriPermissionArgs.fixServicePackageArgs(args);

                if (requireForegroundIndex >= 0) {
                    args[requireForegroundIndex] = proxyRequiresForeground;
                }

                // The system's result of the stub start is discarded; what the guest gets comes
                // from the guest service.
                method.invoke(who, args);
                return ActivityManagerService.impl.startService(caller, service, getGuestUserId());
            }

            ResolveInfo info2 = resolveHostService(service);
            if (info2 != null && info2.serviceInfo != null && PkgUtils.isSystemApp(info2.serviceInfo.applicationInfo)) {
                UriPermissionArgs.fixServicePackageArgs(args);
                return method.invoke(who, args);
            }

            return null;
        }

        @Override
        public String getMethodName() {
            return "startService";
        }
    }

    /**
     * Stops guest services through the guest service only, and forwards other intents to the
     * system. Unlike the start and bind hooks, none of these branches adjusts package arguments.
     */
    public static class StopServiceHook extends MethodHook {
        public final static String tag = "asdf-" + StopServiceHook.class.getSimpleName();

        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            final IInterface caller = (IInterface) args[0];
            final Intent service = (Intent) args[1];

            if (GuestIntentHelper.isWrapped(service)) {
                GuestIntentHelper.unwrap(service);
                return method.invoke(who, args);
            } else if (ComponentUtils.isSystemIntent(service)) {
                return method.invoke(who, args);
            } else if (IntentPolicy.isBlocked(service)) {
                return 0;
            }

            final String resolvedType = (String) args[2];

            service.setDataAndType(service.getData(), resolvedType);
            ResolveInfo info = resolveGuestService(service);

            if (info != null && info.serviceInfo != null) {
                return ActivityManagerService.get().stopService(caller, service);
            }

            ResolveInfo info2 = resolveHostService(service);
            if (info2 != null && info2.serviceInfo != null && PkgUtils.isSystemApp(info2.serviceInfo.applicationInfo)) {
                return method.invoke(who, args);
            }

            return 0;
        }

        @Override
        public String getMethodName() {
            return "stopService";
        }
    }

    public static class StopServiceTokenHook extends MethodHook {
        public final static String tag = "asdf-" + StopServiceTokenHook.class.getSimpleName();

        /**
         * Host components and tokens the guest service doesn't own go to the system unchanged.
         * Only a guest service token is stopped through the guest service, with the start id from
         * args[2].
         */
        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            final ComponentName component = (ComponentName) args[0];

            if (ComponentUtils.isHostComponent(component)) {
                return method.invoke(who, args);
            }

            final IBinder token = (IBinder) args[1];

            if (!ActivityManagerService.get().isServiceToken(token)) {
                return method.invoke(who, args);
            }

            final int startId = (int) args[2];
            return ActivityManagerService.impl.stopServiceToken(component, token, startId);
        }

        @Override
        public String getMethodName() {
            return "stopServiceToken";
        }
    }

    public static class UnbindFinishedHook extends MethodHook {
        public final static String tag = "asdf-" + UnbindFinishedHook.class.getSimpleName();

        /**
         * Tokens of guest services are handled by the guest service and answered with 0. All
         * others go to the system.
         */
        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            IBinder token = (IBinder) args[0];
            if (ActivityManagerService.get().isServiceToken(token)) {
                Intent service = (Intent) args[1];
                boolean doRebind = (boolean) args[2];
                ActivityManagerService.impl.unbindFinished(token, service, doRebind);
                return 0;
            }
            return method.invoke(who, args);
        }

        @Override
        public String getMethodName() {
            return "unbindFinished";
        }
    }

    public static class UnbindServiceHook extends MethodHook {
        public final static String tag = "asdf-" + UnbindServiceHook.class.getSimpleName();

        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            // The stub connection is removed from the registry here, so this is the end of its
            // life. The system unbinds the proxy it was given while the guest result decides the
            // return value.
            StubServiceConnection connection = StubServiceConnection.remove((IInterface) args[0]);
            if (connection != null) {
                boolean unbound = ActivityManagerService.get().unbindService(connection);
                args[0] = connection.getProxy();
                method.invoke(who, args);
                return unbound;
            }
            return method.invoke(who, args);
        }

        @Override
        public String getMethodName() {
            return "unbindService";
        }
    }

    public static class ServiceDoneExecutingHook extends MethodHook {
        public final static String tag = "asdf-" + ServiceDoneExecutingHook.class.getSimpleName();

        @Override
        public boolean isSupported() {
            return isServiceProcess();
        }

        /**
         * Runs only in service processes. An exception while handling a guest token is reported to
         * CrashLogger, and the call then still goes to the system.
         */
        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            try {
                IBinder token = (IBinder) args[0];
                if (ActivityManagerService.get().isServiceToken(token)) {
                    int type = (int) args[1];
                    int startId = (int) args[2];
                    int res = (int) args[3];
                    ActivityManagerService.impl.serviceDoneExecuting(token, type, startId, res);
                    return 0;
                }
            } catch (Exception e) {
                CrashLogger.get().report(e, "", "", "SERVICE_DONE_EXECUTE", null);
            }

            return method.invoke(who, args);
        }

        @Override
        public String getMethodName() {
            return "serviceDoneExecuting";
        }
    }

    public static class PublishServiceHook extends MethodHook {
        public final static String tag = "asdf-" + PublishServiceHook.class.getSimpleName();

        @Override
        public boolean isSupported() {
            return isServiceProcess();
        }

        /**
         * A guest service's binder is published to the guest service only and answered with 0.
         * Non-guest tokens go to the system.
         */
        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            IBinder token = (IBinder) args[0];
            if (ActivityManagerService.get().isServiceToken(token)) {
                Intent intent = (Intent) args[1];
                IBinder service = (IBinder) args[2];

                ActivityManagerService.impl.publishService(token, intent, service);
                return 0;
            }
            return method.invoke(who, args);
        }

        @Override
        public String getMethodName() {
            return "publishService";
        }
    }

    public static class SetPackageAskScreenCompatHook extends MethodHook {

        public SetPackageAskScreenCompatHook() {}

        public SetPackageAskScreenCompatHook(int unused) {}

        @Override
        public boolean isSupported() {
            return isGuestProcess();
        }

        /**
         * A first String argument is reported as the host package, so screen compat settings are
         * read and written for the host.
         */
        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            if (args.length > 0 && args[0] instanceof String) {
                args[0] = getHostPackageName();
            }
            return method.invoke(who, args);
        }

        @Override
        public String getMethodName() {
            return "setPackageAskScreenCompat";
        }
    }

    public static class GetPackageAskScreenCompatHook extends MethodHook {

        public GetPackageAskScreenCompatHook() {}

        public GetPackageAskScreenCompatHook(int unused) {}

        @Override
        public boolean isSupported() {
            return isGuestProcess();
        }

        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            if (args.length > 0 && args[0] instanceof String) {
                args[0] = getHostPackageName();
            }
            return method.invoke(who, args);
        }

        @Override
        public String getMethodName() {
            return "getPackageAskScreenCompat";
        }
    }

    public static class GetPackageScreenCompatModeHook extends MethodHook {

        public GetPackageScreenCompatModeHook() {}

        public GetPackageScreenCompatModeHook(int unused) {}

        @Override
        public boolean isSupported() {
            return isGuestProcess();
        }

        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            // Same host-package substitution as the other screen compat hooks, with an extra null
            // check on the argument array.
            if (args != null && args.length > 0 && args[0] instanceof String) {
                args[0] = getHostPackageName();
            }
            return method.invoke(who, args);
        }

        @Override
        public String getMethodName() {
            return "getPackageScreenCompatMode";
        }
    }

    public static class UpdateServiceGroupHook extends MethodHook {
        public final static String tag = "asdf-" + UpdateServiceGroupHook.class.getSimpleName();

        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            // find, unlike remove, keeps the stub registered. Its proxy is what the system knows,
            // so the group update is applied to it; unknown connections pass through as they are.
            StubServiceConnection connection = StubServiceConnection.find((IInterface) args[0]);
            if (connection != null) {
                args[0] = connection.getProxy();
                return method.invoke(who, args);
            }
            return method.invoke(who, args);
        }

        @Override
        public String getMethodName() {
            return "updateServiceGroup";
        }
    }

    public static class CancelIntentSenderHook extends MethodHook {
        public final static String tag = "asdf-" + SendIntentSenderHook.class.getSimpleName();

        @Override
        public boolean isSupported() {
            return isGuestProcess();
        }

        /**
         * Cancels only in the guest service and returns null; the system call is not made.
         */
        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            IBinder target = PendingIntentCompat2.Util.getIIntentSenderBinder(args[0]);
            ActivityManagerService.get().cancelIntentSender(target);

            return null;
        }

        @Override
        public String getMethodName() {
            return "cancelIntentSender";
        }
    }

    public static class GetUidForIntentSenderHook extends MethodHook {
        public final static String tag = "asdf-" + SendIntentSenderHook.class.getSimpleName();

        @Override
        public boolean isSupported() {
            return isGuestProcess();
        }

        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            IInterface arg = (IInterface) args[0];
            if (arg != null) {
                // A negative uid from the guest service means the sender is not a guest one, and
                // the system is asked instead.
                int uid = ActivityManagerService.get().getUidForIntentSender(arg.asBinder());
                if (uid >= 0)
                    return uid;
            }
            return method.invoke(who, args);
        }

        @Override
        public String getMethodName() {
            return "getUidForIntentSender";
        }
    }

    public static class IsIntentSenderTargetedToPackageHook extends MethodHook {
        public final static String tag = "asdf-" + SendIntentSenderHook.class.getSimpleName();

        @Override
        public boolean isSupported() {
            return isGuestProcess();
        }

        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            // Answered by the guest service alone from the sender's binder.
            IBinder target = PendingIntentCompat2.Util.getIIntentSenderBinder(args[0]);
            return ActivityManagerService.get().isIntentSenderTargetedToPackage(target);
        }

        @Override
        public String getMethodName() {
            return "isIntentSenderTargetedToPackage";
        }
    }

    public static class GetIntentForIntentSenderHook extends MethodHook {

        /**
         * The system's intent is inspected after the call. When it carries the guest-intent extra,
         * the original guest intent stored there is returned instead of the wrapper.
         */
        @Override
        public Object afterInvoke(Object who, Method method, Object[] args, Object result) throws Throwable {
            Intent intent = (Intent) result;
            // hand back the original guest intent wrapped inside
            if (intent != null && intent.hasExtra("GaiaKey@_guest_intent_")) {
                return intent.getParcelableExtra("GaiaKey@_guest_intent_");
            }
            return intent;
        }

        @Override
        public String getMethodName() {
            return "getIntentForIntentSender";
        }
    }

    public static class GetPackageForIntentSenderHook extends MethodHook {

        @Override
        public boolean isSupported() {
            return isGuestProcess();
        }

        /**
         * The guest service's package for the sender wins. Null, or a null sender, falls back to
         * the system.
         */
        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            IInterface arg = (IInterface) args[0];
            if (arg != null) {
                String pkg = ActivityManagerService.get().getPackageForIntentSender(arg.asBinder());
                if (pkg != null)
                    return pkg;
            }
            return method.invoke(who, args);
        }

        @Override
        public String getMethodName() {
            return "getPackageForIntentSender";
        }
    }

    public static class SendIntentSenderHook extends MethodHook {

        public final static String tag = "asdf-" + SendIntentSenderHook.class.getSimpleName();

        @Override
        public boolean isSupported() {
            return isGuestProcess();
        }

        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            // Forwards unchanged in guest processes; nothing is rewritten.
            return method.invoke(who, args);
        }

        @Override
        public String getMethodName() {
            return "sendIntentSender";
        }
    }

    public static class GetTagForIntentSenderHook extends MethodHook {
        public final static String tag = "asdf-" + SendIntentSenderHook.class.getSimpleName();

        @Override
        public boolean isSupported() {
            return isGuestProcess();
        }

        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            return method.invoke(who, args);
        }

        @Override
        public String getMethodName() {
            return "getTagForIntentSender";
        }
    }

    public static class KillApplicationProcessHook extends MethodHook {
        @Override
        public boolean isSupported() {
            return isGuestProcess();
        }

        /**
         * Only a call whose first two arguments are a String package and an Integer id is handled:
         * the guest service kills the process and 0 is returned. Other shapes go to the system.
         */
        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            if (args.length > 1) {
                Object arg0 = args[0];
                Object arg1 = args[1];
                if (arg0 instanceof String && arg1 instanceof Integer) {
                    String pkg = (String) arg0;
                    int appId = (int) arg1;
                    ActivityManagerService.get().killApplicationProcess(pkg, appId);
                    return 0;
                }
            }
            return method.invoke(who, args);
        }

        @Override
        public String getMethodName() {
            return "killApplicationProcess";
        }
    }

    public static class HandleIncomingUserHook extends MethodHook {

        @Override
        public boolean isSupported() {
            return isGuestProcess();
        }

        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            // When the last argument is a String, it is reported as the host package before the
            // system checks the user.
            final int tail = args.length - 1;
            if (args[tail] instanceof String) {
                args[tail] = getHostPackageName();
            }
            return method.invoke(who, args);
        }

        @Override
        public String getMethodName() {
            return "handleIncomingUser";
        }
    }

    public static class UpdateDeviceOwnerHook extends MethodHook {

        @Override
        public boolean isSupported() {
            return isGuestProcess();
        }

        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            // The package arguments are adjusted and the call is forwarded.
            UriPermissionArgs.fixPackageArgs(args);
            return method.invoke(who, args);
        }

        @Override
        public String getMethodName() {
            return "updateDeviceOwner";
        }
    }

    public static class GetPersistedUriPermissionsHook extends MethodHook {

        @Override
        public boolean isSupported() {
            return isGuestProcess();
        }

        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            // The package arguments are adjusted before forwarding, so the system answers for the
            // package it knows.
            UriPermissionArgs.fixPackageArgs(args);
            return method.invoke(who, args);
        }

        @Override
        public String getMethodName() {
            return "getPersistedUriPermissions";
        }
    }

    public static class GrantUriPermissionFromOwnerHook extends MethodHook {

        @Override
        public boolean isSupported() {
            return isGuestProcess();
        }

        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            // Grants go to the system with adjusted package arguments.
            UriPermissionArgs.fixPackageArgs(args);
            return method.invoke(who, args);
        }

        @Override
        public String getMethodName() {
            return "grantUriPermissionFromOwner";
        }
    }

    public static class AddPackageDependencyHook extends MethodHook {

        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            // Has no isSupported override; calls from the host process are dropped with null.
            // Others are forwarded with adjusted package arguments.
            if (isHostProcess()) {
                return null;
            }
            UriPermissionArgs.fixPackageArgs(args);
            return method.invoke(who, args);
        }

        @Override
        public String getMethodName() {
            return "addPackageDependency";
        }
    }

    public static class CrashApplicationHook extends MethodHook {

        @Override
        public boolean isSupported() {
            return isGuestProcess();
        }

        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            // Forwarded unchanged for guest processes.
            return method.invoke(who, args);
        }

        @Override
        public String getMethodName() {
            return "crashApplication";
        }
    }

    public static class ForceStopPackageHook extends MethodHook {

        @Override
        public boolean isSupported() {
            return isGuestProcess();
        }

        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            // Stops only the guest package for the guest user through the guest service and
            // returns 0. The system never force-stops anything for this call.
            String pkg = (String) args[0];
            ActivityManagerService.get().forceStopPackage(pkg, getGuestUserId());
            return 0;
        }

        @Override
        public String getMethodName() {
            return "forceStopPackage";
        }
    }

    public static class GetCallingActivityHook extends MethodHook {

        public GetCallingActivityHook() {}

        public GetCallingActivityHook(int unused) {}

        @Override
        public boolean isSupported() {
            return isGuestProcess();
        }

        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            // The calling activity comes only from the guest service's record of the token; there
            // is no system fallback.
            IBinder token = (IBinder) args[0];
            return ActivityManagerService.get().getCallingActivity(token);
        }

        @Override
        public String getMethodName() {
            return "getCallingActivity";
        }
    }

    public static class UpdateConfigurationHook extends MethodHook {

        public UpdateConfigurationHook() {}

        public UpdateConfigurationHook(int unused) {}

        @Override
        public Object invoke(Object who, Method method, Object... args) throws Throwable {
            // Configuration updates are never applied; every call gets false without reaching the
            // system.
            return false;
        }

        @Override
        public String getMethodName() {
            return "updateConfiguration";
        }
    }

}
