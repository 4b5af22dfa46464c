/*
 * Wraps a provider binder in a dynamic proxy that rewrites the guest's package name to the host's
 * before each call is forwarded. The rewrite happens only when it is requested and a guest context
 * is current. String arguments are then rewritten by UriPermissionArgs, and on Android S or later
 * any AttributionSource naming the guest is swapped for a copy naming the host.
 */
package provider;

import android.content.AttributionSource;
import android.content.Context;
import android.content.IContentProvider;
import android.os.IInterface;

import com.seltatra.commons.utils.SdkVersions;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import config.AppConfig;
import core.GaiaContext;
import uri.UriPermissionArgs;

/** Wraps a system app's content provider handed to a guest so that its calls name the host package, not the guest's. */
public class ProviderWrapper {
    public static IInterface wrap(boolean fixCallingPackage, String authority, IInterface provider) {
        return (IInterface) Proxy.newProxyInstance(IContentProvider.class.getClassLoader(),
                new Class<?>[]{IContentProvider.class}, (proxy, method, args) -> {
                    Context guest = GaiaContext.get().context;
                    // With fixCallingPackage false, no current guest, or a method without
                    // arguments, the arguments pass through untouched.
                    if (fixCallingPackage && args != null && guest != null) {
                        UriPermissionArgs.fixPackageArgs(args);
                        String g = guest.getPackageName(), host = AppConfig.getHostContext().getPackageName();
                        for (int i = 0; i < args.length; i++) {
                            // Because of the short-circuit, the AttributionSource test runs only
                            // on S or newer, where that class exists.
                            if (SdkVersions.isAtLeastS() && args[i] instanceof AttributionSource && g.equals(((AttributionSource) args[i]).getPackageName()))
                                args[i] = ((AttributionSource) args[i]).withPackageName(host);
                        }
                    }
                    try {
                        // args was changed in place, so the provider receives the rewritten
                        // values.
                        return method.invoke(provider, args);
                    } catch (InvocationTargetException e) {
                        // Unwrapping rethrows the provider's own exception, such as a
                        // RemoteException, instead of the reflective wrapper.
                        throw e.getCause();
                    }
                });
    }
}
