package com.zenralix.doubleagent.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.INotificationManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.zenralix.doubleagent.Constants;
import com.zenralix.doubleagent.HookManager;
import com.zenralix.doubleagent.ProxyIntentUtils;
import com.zenralix.doubleagent.service.DAActivityManagerService;
import com.zenralix.doubleagent.service.DANotificationRecord;
import com.zenralix.doubleagent.service.proxy.InitializeProvider;
import com.zenralix.multidroid.DAApplication;
import com.zenralix.multidroid.service.PluginServiceClient;
import com.zenralix.sticker.DAApp;
import com.zenralix.sticker.ui.NotificationProxyActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * A plugin process is set up the way a stub process does it: its client asks InitializeProvider
 * for its config and installs the hooks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DAApplication.class, shadows = ClientSetupTest.ShadowDdmServer.class)
public class ClientSetupTest {
    public static final String PLUGIN = "com.example.plugin";
    public static final String PLUGIN_AUTHORITY = PLUGIN + ".data";

    /** Robolectric has no DDM native; the process's name for DDM goes nowhere. */
    @Implements(className = "org.apache.harmony.dalvik.ddmc.DdmServer", isInAndroidSdk = false)
    public static class ShadowDdmServer {
        @Implementation
        protected static void nativeSendChunk(int type, byte[] data, int offset, int length) {
        }
    }

    /**
     * Stands in for stub provider P<n>: the stub process comes up and its client fetches its
     * config, as VirtualSettings.initProcess and verifyProcessConfig do in a :P<n> process.
     */
    public static class StubProcessStart extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            int vpid = extras.getInt(ProxyIntentUtils.EXTRA_VPID);
            DAClientManager.create(vpid).ensureInitialized(getContext(), -1, null, null);
            return new Bundle();
        }

        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Puts the plugin on the device (with the given provider and service classes) and installs
     * it for the engine's users, with the engine's providers in place.
     */
    public static DAActivityManagerService installPlugin(Class<?> provider, Class<?> service, int... users) {
        Application app = RuntimeEnvironment.getApplication();
        // A fresh engine for this test's application, made before InitializeProvider, which gets
        // it on a thread of its own.
        resetEngine();
        DAActivityManagerService engine = DAActivityManagerService.getInstance(app);
        Robolectric.setupContentProvider(InitializeProvider.class, Constants.PROVIDER_AUTHORITY);
        for (int vpid = 0; vpid < Constants.maxProcesses; ++vpid) {
            Robolectric.setupContentProvider(StubProcessStart.class, Constants.STUB_AUTHORITY_PREFIX + vpid);
        }
        ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.packageName = PLUGIN;
        appInfo.processName = PLUGIN;
        PackageInfo info = new PackageInfo();
        info.packageName = PLUGIN;
        info.applicationInfo = appInfo;
        if (provider != null) {
            ProviderInfo providerInfo = new ProviderInfo();
            providerInfo.packageName = PLUGIN;
            providerInfo.name = provider.getName();
            providerInfo.authority = PLUGIN_AUTHORITY;
            providerInfo.exported = true;
            providerInfo.applicationInfo = appInfo;
            info.providers = new ProviderInfo[] {providerInfo};
        }
        if (service != null) {
            ServiceInfo serviceInfo = new ServiceInfo();
            serviceInfo.packageName = PLUGIN;
            serviceInfo.name = service.getName();
            serviceInfo.exported = true;
            serviceInfo.applicationInfo = appInfo;
            info.services = new ServiceInfo[] {serviceInfo};
        }
        shadowOf(app.getPackageManager()).installPackage(info);
        for (int user : users) {
            assertEquals(0, engine.getPackageRegistry().installPackage(user, PLUGIN));
        }
        return engine;
    }

    /**
     * The service and its client are process-wide singletons holding the Application of the test
     * that made them: each test of the engine starts from none and leaves none behind.
     */
    public static void resetEngine() {
        ReflectionHelpers.setStaticField(DAActivityManagerService.class, "sInstance", null);
        ReflectionHelpers.setStaticField(PluginServiceClient.class, "instance", null);
    }

    @After
    public void tearDown() {
        resetEngine();
    }

    @Test
    public void pluginProcessIsSetUpWithItsHooks() {
        DAActivityManagerService service = installPlugin(null, null, 0);

        int vpid = service.findOrStartProcess(0, PLUGIN, PLUGIN, true, "test");

        assertTrue(vpid >= 0);
        DAClientManager client = DAClientManager.getInstance();
        assertTrue(client.isInitialized());
        assertEquals(vpid, DAClientManager.getVpid());
        assertEquals(0, DAClientManager.getUid());
        assertEquals(PLUGIN, DAClientManager.getPackageName());
        assertSame(client, service.findProcessByPid(android.os.Process.myPid()).appThread);
        // The hooks (Robolectric's ServiceManager has no "activity" binder) and the client's links to the service
        assertNotNull(HookManager.getHook("notification"));
        assertNotNull(HookManager.getHook(Context.LOCATION_SERVICE));
        assertNotNull(NotificationStore.getInstance());
        assertNotNull(AccountManagerClient.getInstance());
        assertEquals(PLUGIN, PackageManagerClient.getInstance().getPackage(PLUGIN).packageName);
    }

    /** Job 15: a cloned app's notification shows on the host, and a tap reaches its own intent. */
    @Test
    @Config(application = DAApp.class)
    public void pluginNotificationIsPostedAndItsTapForwarded() throws Exception {
        DAApp app = (DAApp) RuntimeEnvironment.getApplication();
        app.waitForInit();
        DAActivityManagerService service = installPlugin(null, null, 0);
        service.findOrStartProcess(0, PLUGIN, PLUGIN, true, "test");
        PendingIntent open = PendingIntent.getActivity(app, 0, new Intent(PLUGIN + ".OPEN"), PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(app, "chat")
                .setSmallIcon(android.R.drawable.sym_def_app_icon).setContentIntent(open).build();

        // The plugin posts it through its hooked notification service.
        ((INotificationManager) HookManager.getHook("notification").getProxy())
                .enqueueNotificationWithTag(PLUGIN, PLUGIN, "msg", 5, notification, 0);

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        DANotificationRecord record = service.getNotification(0, PLUGIN, 5, "msg");
        Notification shown = shadowOf(manager).getNotification(record.tag, record.id);
        assertNotNull(shown);
        shown.contentIntent.send();
        Intent proxy = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationProxyActivity.class.getName(), proxy.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(NotificationProxyActivity.class, proxy).setup().get().isFinishing());
        assertEquals(PLUGIN + ".OPEN", shadowOf(app).getNextStartedActivity().getAction());

        // The plugin's cancel takes it down.
        service.cancelNotification(0, PLUGIN);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }
}
