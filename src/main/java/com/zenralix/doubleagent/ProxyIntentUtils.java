package com.zenralix.doubleagent;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;

import com.zenralix.doubleagent.config.LBELog;
import com.zenralix.doubleagent.service.stub.StubActivity;
import com.zenralix.doubleagent.service.stub.StubProvider;
import com.zenralix.doubleagent.service.stub.StubService;

/**
 * How plugin intents travel through the host. A plugin's activity or service runs in a stub
 * component of the host (StubActivity$P<vpid>, StubService$P<vpid>, in process ":P<vpid>"), and
 * the stub intent carries the virtual user, the plugin's intent and its component info as extras.
 * Broadcasts for a virtual user carry the same extras.
 */
public class ProxyIntentUtils {
    public static final String ACTION_PREFIX = "_doubleagent_";
    public static final String EXTRA_VUID = "_doubleagent_|_vuid_";
    public static final String EXTRA_VPID = "_doubleagent_|_vpid_";
    public static final String EXTRA_PACKAGE = "_doubleagent_|_package_";
    public static final String EXTRA_COMPONENT = "_doubleagent_|_component_";
    public static final String EXTRA_INTENT = "_doubleagent_|_intent_";
    public static final String EXTRA_INFO = "_doubleagent_|_info_";
    public static final String EXTRA_TASK = "_doubleagent_|_task_";
    public static final String EXTRA_ACCESS = "_doubleagent_|_access_";
    public static final String METHOD_START = "_doubleagent_|_start_";

    /** A broadcast as unwrapped: the virtual user, its target and the plugin's own intent. */
    public static class WrappedIntent {
        public int vuid;
        public String packageName;
        public ComponentName component;
        public Intent intent;
    }

    private static String stubPackage(Context context, int vpid) {
        return vpid >= 50 && Constants.helperInstalled ? Constants.helperPackage : context.getPackageName();
    }

    private static int parseVpid(String className, Class<?> stubClass) {
        String prefix = stubClass.getName() + "$P";
        if (null == className || !className.startsWith(prefix)) {
            return -1;
        }
        try {
            return Integer.parseInt(className.substring(prefix.length()));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static int parseActivityVpid(String className) {
        return parseVpid(className, StubActivity.class);
    }

    public static int parseServiceVpid(String className) {
        return parseVpid(className, StubService.class);
    }

    /**
     * The process the stub provider of vpid runs in, as the manifest declares it; null when that
     * stub is not declared.
     */
    public static String getStubProcessName(Context context, int vpid) {
        ComponentName stub = new ComponentName(stubPackage(context, vpid), StubProvider.class.getName() + "$P" + vpid);
        try {
            ProviderInfo info = context.getPackageManager().getProviderInfo(stub, 0);
            return info.processName;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Calls the stub provider of vpid, which brings its process up and returns once that process
     * has attached to the service. Blocks the caller meanwhile.
     */
    public static boolean startStubProcess(Context context, int vpid) {
        Uri uri = Uri.parse("content://" + Constants.STUB_AUTHORITY_PREFIX + vpid);
        try {
            Bundle extras = new Bundle();
            extras.putInt(EXTRA_VPID, vpid);
            return null != context.getContentResolver().call(uri, METHOD_START, null, extras);
        } catch (Exception e) {
            LBELog.w("Unable to start stub process %d: %s", vpid, e);
            return false;
        }
    }

    /**
     * The stub activity intent for a plugin activity started in process vpid.
     */
    public static Intent wrapActivityIntent(Context context, int vuid, int vpid, int taskId, Intent intent, ActivityInfo info) {
        Intent stubIntent = new Intent();
        stubIntent.setComponent(new ComponentName(stubPackage(context, vpid), StubActivity.class.getName() + "$P" + vpid));
        stubIntent.setFlags(intent.getFlags());
        stubIntent.putExtra(EXTRA_VUID, vuid);
        stubIntent.putExtra(EXTRA_VPID, vpid);
        stubIntent.putExtra(EXTRA_TASK, taskId);
        stubIntent.putExtra(EXTRA_INTENT, intent);
        stubIntent.putExtra(EXTRA_INFO, info);
        return stubIntent;
    }

    public static Intent wrapServiceIntent(int vuid, int vpid, Intent intent, ServiceInfo info) {
        if (vpid < 0) {
            return null;
        }
        Intent stubIntent = new Intent();
        String host = vpid >= 50 && Constants.helperInstalled ? Constants.helperPackage : ClientEnvUtils.getContext().getPackageName();
        stubIntent.setComponent(new ComponentName(host, StubService.class.getName() + "$P" + vpid));
        stubIntent.putExtra(EXTRA_VUID, vuid);
        stubIntent.putExtra(EXTRA_VPID, vpid);
        stubIntent.putExtra(EXTRA_INTENT, intent);
        stubIntent.putExtra(EXTRA_INFO, info);
        return stubIntent;
    }

    public static Intent wrapBindServiceIntent(int vuid, int vpid, Intent intent, ServiceInfo info, int access) {
        Intent stubIntent = wrapServiceIntent(vuid, vpid, intent, info);
        if (null != stubIntent) {
            stubIntent.putExtra(EXTRA_ACCESS, access);
        }
        return stubIntent;
    }

    /**
     * A broadcast for one component: its own action, on which only that component's proxy listens.
     */
    public static Intent wrapBroadcastForComponent(int vuid, ComponentName component, Intent intent) {
        Intent wrapped = new Intent(String.format("_doubleagent_%s_%s_", component.getPackageName(), component.getClassName()));
        wrapped.putExtra(EXTRA_VUID, vuid);
        wrapped.putExtra(EXTRA_COMPONENT, component);
        wrapped.putExtra(EXTRA_INTENT, intent);
        return wrapped;
    }

    /**
     * A broadcast for one package (or, with a null packageName, every package of the user),
     * delivered by the host or the helper package (targetPackage; null for both).
     */
    public static Intent wrapBroadcastForPackage(int vuid, String packageName, String targetPackage, Intent intent) {
        Intent wrapped = new Intent(intent);
        wrapped.setComponent(null);
        if (null == wrapped.getSelector()) {
            wrapped.setPackage(targetPackage);
        }
        wrapped.putExtra(EXTRA_VUID, vuid);
        wrapped.putExtra(EXTRA_PACKAGE, packageName);
        wrapped.putExtra(EXTRA_INTENT, intent);
        return wrapped;
    }

    /** Protected actions are sent under this name, which only the proxies' hooked filters match. */
    public static String wrapAction(String action) {
        return ACTION_PREFIX + "|" + action;
    }

    /** null when the intent is not one of the engine's wrapped broadcasts. */
    public static WrappedIntent unwrapBroadcast(Intent intent) {
        try {
            if (!intent.hasExtra(EXTRA_VUID) || !intent.hasExtra(EXTRA_INTENT)) {
                return null;
            }
            intent.setExtrasClassLoader(ProxyIntentUtils.class.getClassLoader());
            WrappedIntent info = new WrappedIntent();
            info.vuid = intent.getIntExtra(EXTRA_VUID, -1);
            info.packageName = intent.getStringExtra(EXTRA_PACKAGE);
            info.component = intent.getParcelableExtra(EXTRA_COMPONENT);
            info.intent = intent.getParcelableExtra(EXTRA_INTENT);
            return null != info.intent ? info : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The package a wrapped intent is for; null for an intent that is not wrapped. */
    public static String getTargetPackage(Intent intent) {
        WrappedIntent info = unwrapBroadcast(intent);
        if (null == info) {
            return null;
        }
        if (null != info.component) {
            return info.component.getPackageName();
        }
        if (null != info.packageName) {
            return info.packageName;
        }
        ComponentName component = info.intent.getComponent();
        return null != component ? component.getPackageName() : info.intent.getPackage();
    }

    /** The virtual user of a wrapped intent; -1 for an intent that is not wrapped. */
    public static int getTargetUid(Intent intent) {
        WrappedIntent info = unwrapBroadcast(intent);
        return null != info ? info.vuid : -1;
    }

    /** The engine can carry an intent that names what it wants and is not already wrapped. */
    public static boolean isSupportedIntent(Intent intent) {
        if (null == intent || (null == intent.getAction() && null == intent.getComponent())) {
            return false;
        }
        return null == unwrapBroadcast(intent);
    }

    public static String providerStartReason(ProviderInfo info) {
        return "provider " + info.authority;
    }

    public static String serviceStartReason(ServiceInfo info, Intent intent) {
        return "service " + info.name + " " + intent.getAction();
    }

    public static String receiverStartReason(ComponentName component, Intent intent) {
        return "broadcast " + component.flattenToShortString() + " " + intent.getAction();
    }

    private ProxyIntentUtils() {
    }
}
