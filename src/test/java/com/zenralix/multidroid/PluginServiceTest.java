/*
 * Runs the plugin service end to end in one JVM. setUp clears the engine singletons and registers
 * InitializeProvider together with StubProcessStart under stub authorities 0 through maxProcesses
 * - 1. When the engine starts stub process n, its provider call lands in StubProcessStart, which
 * attaches a PluginProcess as pid 4242 through InitializeProvider and keeps the config it gets
 * back. The tests put a fake package on Robolectric's package manager and then check install,
 * launch, permissions and stop, a process attaching on its own, a broadcast whose process dies,
 * and a package that isn't on the device.
 */
package com.zenralix.multidroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteCallbackList;

import com.zenralix.doubleagent.Constants;
import com.zenralix.doubleagent.ProxyIntentUtils;
import com.zenralix.doubleagent.client.ClientCallback;
import com.zenralix.doubleagent.client.DAClientInfo;
import com.zenralix.doubleagent.service.DAActivityManagerService;
import com.zenralix.doubleagent.service.DAActivityManagerService.ProcessRecord;
import com.zenralix.doubleagent.service.DAClientConfig;
import com.zenralix.doubleagent.service.PendingResultInfo;
import com.zenralix.doubleagent.service.proxy.InitializeProvider;
import com.zenralix.doubleagent.service.stub.StubActivity;
import com.zenralix.multidroid.service.PluginManager;
import com.zenralix.multidroid.service.PluginServiceClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = DAApplication.class)
public class PluginServiceTest {
    private static final String PLUGIN = "com.example.plugin";

    /** The plugin's process as the service sees it: asked to exit, it counts. */
    public static class PluginProcess extends ClientCallback.ClientInterfaceStub {
        /**
         * Static and never reset, so the tests compare the count before and after rather than
         * against a fixed number.
         */
        static int exits;

        /**
         * Every other call gets a fixed empty answer; exitProcess only counts, so the JVM running
         * the tests keeps going.
         */
        public int stopSelf() { return 0; }
        public void exitProcess() { exits++; }
        public boolean bindService(IBinder proxy, Intent service, Bundle info) { return false; }
        public boolean bindServices(IBinder proxy, Intent[] services, Bundle info) { return false; }
        public void unbindService(IBinder target) { }
        public void publishService(String name, IBinder token, Intent service) { }
        public List getRunningServices() { return new ArrayList(); }
        public boolean checkComponent(ComponentName name, int pid) { return false; }
        public void sendPendingResult(ComponentName name, PendingResultInfo info, Intent data) { }
        public IBinder getProviderBinder(ProviderInfo info) { return null; }
        public int getRunningUid(String packageName) { return 0; }
        public void registerService(ClientCallback callback, IBinder token, ComponentName name) { }
        public void unregisterService(ClientCallback callback, IBinder token) { }
        public void setHttpProxy(String localHost, String port, String excludeList, Uri pacFileUrl) { }
    }

    /**
     * Stands in for stub provider P<n> of a started stub process: the process attaches to the
     * service through InitializeProvider, as DAClientManager.fetchConfig does.
     */
    public static class StubProcessStart extends ContentProvider {
        /**
         * The config from the latest attach, read by the tests after a launch.
         */
        static DAClientConfig config;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle args = new Bundle();
            args.putInt("vpid", extras.getInt(ProxyIntentUtils.EXTRA_VPID));
            // Pid 4242 is how the tests later find this process in the service.
            args.putParcelable("info", new DAClientInfo(4242, new PluginProcess()));
            // Attaches through the same content call a stub process makes, so the service
            // registers the process and returns its config in the result.
            Bundle result = getContext().getContentResolver().call(Uri.parse("content://" + Constants.PROVIDER_AUTHORITY),
                    "_doubleagent_|_initprocess_", null, args);
            config = result.getParcelable("config");
            return result;
        }

        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private Application app;

    @Before
    public void setUp() {
        // Resets both singletons before the providers are registered, so InitializeProvider and
        // every client reach an engine built for this test's Application.
        app = RuntimeEnvironment.getApplication();
        // Each test has a new application: the process-wide engine starts again with it
        ReflectionHelpers.setStaticField(PluginServiceClient.class, "instance", null);
        ReflectionHelpers.setStaticField(DAActivityManagerService.class, "sInstance", null);
        Robolectric.setupContentProvider(InitializeProvider.class, Constants.PROVIDER_AUTHORITY);
        for (int vpid = 0; vpid < Constants.maxProcesses; ++vpid) {
            Robolectric.setupContentProvider(StubProcessStart.class, Constants.STUB_AUTHORITY_PREFIX + vpid);
        }
    }

    /**
     * The package has one MainActivity and requests only CAMERA; the launcher resolve entry lets
     * launchPlugin find MainActivity.
     */
    private void installOnDevice() {
        ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.packageName = PLUGIN;
        ActivityInfo main = new ActivityInfo();
        main.packageName = PLUGIN;
        main.name = PLUGIN + ".MainActivity";
        main.applicationInfo = appInfo;
        PackageInfo info = new PackageInfo();
        info.packageName = PLUGIN;
        info.applicationInfo = appInfo;
        info.activities = new ActivityInfo[] {main};
        info.requestedPermissions = new String[] {Manifest.permission.CAMERA};
        shadowOf(app.getPackageManager()).installPackage(info);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PLUGIN);
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.activityInfo = main;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, resolveInfo);
    }

    @Test
    public void pluginIsInstalledLaunchedInStubAndStopped() {
        installOnDevice();
        PluginServiceClient client = PluginServiceClient.getInstance(app);
        PluginManager manager = client.getPluginManager();
        // requestInstall returns 0 on success; a package missing from the device gives a negative
        // value in the last test.
        assertEquals(0, manager.requestInstall(0, PLUGIN, null, 0));
        assertTrue(manager.isPackageInstalled(PLUGIN));
        assertTrue(manager.isPluginEnabled(0, PLUGIN));
        assertEquals(0, manager.getPackageVuid(0, PLUGIN));
        // Permissions follow the package's requested list: CAMERA is there, READ_CONTACTS isn't.
        assertTrue(client.hasPermission(0, PLUGIN, Manifest.permission.CAMERA));
        assertFalse(client.hasPermission(0, PLUGIN, Manifest.permission.READ_CONTACTS));

        client.launchPlugin(0, PLUGIN);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        // The stub activity's class name has the form StubActivity$P<n>, and the vpid is parsed
        // from it.
        int vpid = ProxyIntentUtils.parseActivityVpid(started.getComponent().getClassName());
        assertTrue(started.getComponent().getClassName().startsWith(StubActivity.class.getName() + "$P"));
        // The plugin's own Intent travels inside the stub Intent as an extra.
        Intent target = started.getParcelableExtra(ProxyIntentUtils.EXTRA_INTENT);
        assertEquals(PLUGIN + ".MainActivity", target.getComponent().getClassName());
        DAActivityManagerService service = DAActivityManagerService.getInstance(app);
        assertTrue(service.getUserPackages(0).contains(PLUGIN));
        // Pid 4242 is the PluginProcess that StubProcessStart attached, which shows the launch
        // started a stub process.
        assertEquals(PLUGIN, service.getPackagesForPid(4242)[0]);
        assertTrue(vpid >= 0);
        // The stub process loads under the host's package and uid
        assertEquals(app.getPackageName(), StubProcessStart.config.stubPackage);
        assertEquals(Process.myUid(), StubProcessStart.config.stubUid);

        int exits = PluginProcess.exits;
        // Stopping asks the process to exit and removes the plugin from user 0's running packages.
        client.stopPackage(0, PLUGIN);
        assertEquals(exits + 1, PluginProcess.exits);
        assertFalse(service.getUserPackages(0).contains(PLUGIN));
    }

    @Test
    public void aProcessAttachingOnItsOwnLoadsUnderTheHost() {
        installOnDevice();
        // Attaches a :push process directly, without a launch; it still gets the host's package
        // and uid.
        PluginServiceClient.getInstance(app).getPluginManager().requestInstall(0, PLUGIN, null, 0);

        DAClientConfig config = DAActivityManagerService.getInstance(app)
                .attachClient(7, new DAClientInfo(5151, new PluginProcess()), 0, PLUGIN, PLUGIN + ":push");

        assertEquals(app.getPackageName(), config.stubPackage);
        assertEquals(Process.myUid(), config.stubUid);
    }

    @Test
    public void broadcastWaitingOnAProcessThatDiesIsFinishedOnce() throws Exception {
        installOnDevice();
        PluginServiceClient client = PluginServiceClient.getInstance(app);
        client.getPluginManager().requestInstall(0, PLUGIN, null, 0);
        DAActivityManagerService service = DAActivityManagerService.getInstance(app);
        // Starts the plugin's process, so pid 4242 has a record to die.
        service.findOrStartProcess(0, PLUGIN, PLUGIN, true, "test");
        BroadcastReceiver.PendingResult result = new BroadcastReceiver.PendingResult(0, null, null, 0, true, false, null, 0, 0);
        // Expected to return true once the broadcast is handed to the process and its pending
        // result is held open.
        assertTrue(service.sendBroadcastToProcess(0, new ComponentName(PLUGIN, PLUGIN + ".Receiver"), PLUGIN,
                new PendingResultInfo(result), new Intent("com.example.plugin.PING")));

        // The process dies before its receiver finishes: the broadcast is finished for it
        ProcessRecord record = service.findProcessByPid(4242);
        // Calling onCallbackDied directly runs the service's death handling for this record, just
        // as a real binder death would.
        RemoteCallbackList<ClientCallback> deaths = ReflectionHelpers.getField(service, "mDeathCallbacks");
        deaths.onCallbackDied(record.appThread, record);
        // The pending result's future being done means the broadcast was finished for the dead
        // process.
        assertTrue(shadowOf(result).getFuture().isDone());
        // and its timeout, 9 s on, finds nothing left to finish
        Handler timeouts = ReflectionHelpers.getField(service, "mTimeoutHandler");
        // Ten seconds passes the 9 s timeout; the test only needs that timeout to run without
        // finishing the broadcast a second time.
        shadowOf(timeouts.getLooper()).idleFor(Duration.ofSeconds(10));
    }

    @Test
    public void installingAMissingPackageFails() {
        PluginServiceClient client = PluginServiceClient.getInstance(app);
        PluginManager manager = client.getPluginManager();
        // The package was never put on the device, so the install must fail and nothing may be
        // recorded as installed.
        assertTrue(manager.requestInstall(0, "com.example.absent", null, 0) < 0);
        assertFalse(client.getService().isPackageInstalled(0, "com.example.absent"));
        assertFalse(client.ensureInstalled(0, "com.example.absent", "com.example.absent"));
    }
}
