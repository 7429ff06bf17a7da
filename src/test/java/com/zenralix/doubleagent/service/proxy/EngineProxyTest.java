/*
 * Drives three proxy components against a plugin put in place by ClientSetupTest.installPlugin:
 * ContentProviderProxy hands a query on to the plugin's provider, or gives null and 0 when that
 * provider can't be made; JobProxy passes a scheduler's start on to the plugin's JobService and
 * relays its replies under the host's job id; and AdvertisingIdService answers by the user of the
 * calling pid. Each test builds a fresh engine through installPlugin, and tearDown clears the
 * engine's singletons again, so no test sees another test's Application.
 */
package com.zenralix.doubleagent.service.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.app.job.JobServiceEngine;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.IContentProvider;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;

import com.zenralix.doubleagent.Constants;
import com.zenralix.doubleagent.IAdvertisingIdService;
import com.zenralix.doubleagent.client.ClientSetupTest;
import com.zenralix.doubleagent.client.DAClientInfo;
import com.zenralix.doubleagent.client.DAClientManager;
import com.zenralix.doubleagent.service.DAActivityManagerService;
import com.zenralix.multidroid.DAApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentProviderClient;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.List;

/**
 * The proxy components that hand the app's requests on to a plugin: ContentProviderProxy,
 * JobProxy and AdvertisingIdService.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DAApplication.class,
        shadows = {ClientSetupTest.ShadowDdmServer.class, EngineProxyTest.ShadowBinderProviderClient.class})
public class EngineProxyTest {

    /**
     * Robolectric's ContentProviderClient serves only the clients its resolver makes; this one
     * also serves a client made over a provider's binder, as ContentProviderProxy makes them.
     */
    @Implements(ContentProviderClient.class)
    public static class ShadowBinderProviderClient extends ShadowContentProviderClient {
        /**
         * Robolectric calls this when a ContentProviderClient is constructed; resolver and stable
         * are ignored, and only the provider binder is kept.
         */
        @Implementation
        protected void __constructor__(ContentResolver resolver, IContentProvider provider, boolean stable) {
            // The binder is turned back into the ContentProvider object of this process and stored
            // in the parent shadow's private provider field, which is where
            // ShadowContentProviderClient serves calls from; setField names the parent class
            // because the field is declared there.
            ReflectionHelpers.setField(ShadowContentProviderClient.class, this, "provider",
                    ContentProvider.coerceToLocalContentProvider(provider));
        }
    }

    /** The plugin's own provider, created in its process on first use. */
    public static class PluginData extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"path"});
            cursor.addRow(new Object[] {uri.getPath()});
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A provider of the plugin's that its process fails to create. */
    public static class BrokenData extends PluginData {
        /**
         * Construction always throws, so the plugin's process can never make an instance of this
         * provider.
         */
        public BrokenData() {
            throw new IllegalStateException("no storage");
        }
    }

    /** The plugin's job service. */
    public static class PluginJob extends JobService {
        /**
         * Static and never cleared, so it keeps the ids from every run in this JVM; the job test
         * compares against the size it records before its own runs.
         */
        static final List<Integer> started = new ArrayList<>();

        /**
         * Records the job id and then reports completion at once through the JobServiceEngine held
         * in JobService's private mEngine field. Returning true says the job goes on until
         * jobFinished, which has already been called by then.
         */
        public boolean onStartJob(JobParameters params) {
            started.add(params.getJobId());
            // Its work is done: it says so through its engine, as jobFinished does on a device
            ReflectionHelpers.<JobServiceEngine>getField(this, "mEngine").jobFinished(params, false);
            return true;
        }

        public boolean onStopJob(JobParameters params) { return false; }
    }

    @After
    public void tearDown() {
        // Leaves no engine or client bound to this test's Application.
        ClientSetupTest.resetEngine();
    }

    @Test
    public void queriesAPluginsProviderThroughTheProxy() {
        ClientSetupTest.installPlugin(PluginData.class, null, 0);
        // The proxy is called directly as a local provider; buildUri folds user 0, the plugin's
        // authority and the full target Uri into one proxy Uri.
        ContentProvider proxy = Robolectric.setupContentProvider(ContentProviderProxy.class, Constants.AUTHORITY_PREFIX + "_proxy");

        Uri target = Uri.parse("content://" + ClientSetupTest.PLUGIN_AUTHORITY + "/stickers/7");
        Cursor cursor = proxy.query(ContentProviderProxy.buildUri(0, ClientSetupTest.PLUGIN_AUTHORITY, target), null, null, null, null);

        assertNotNull(cursor);
        assertTrue(cursor.moveToFirst());
        assertEquals("/stickers/7", cursor.getString(0));
        // An authority no installed plugin has gives nothing
        assertEquals(null, proxy.query(ContentProviderProxy.buildUri(0, "com.example.none", target), null, null, null, null));
        // A target's escaped characters reach the plugin as they were
        Uri escaped = Uri.parse("content://" + ClientSetupTest.PLUGIN_AUTHORITY + "/stickers/100%25");
        // %25 is an escaped '%'. The plugin's provider decodes the path once with getPath, so
        // "/stickers/100%" shows that the target reached it still carrying its single escape.
        cursor = proxy.query(ContentProviderProxy.buildUri(0, ClientSetupTest.PLUGIN_AUTHORITY, escaped), null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("/stickers/100%", cursor.getString(0));
    }

    @Test
    public void aProviderThatCannotBeReachedGivesNothing() {
        // BrokenData's constructor throws, so the plugin's process can't make the provider; the
        // proxy is expected to answer with a null cursor and 0 deleted rows rather than throw.
        ClientSetupTest.installPlugin(BrokenData.class, null, 0);
        ContentProvider proxy = Robolectric.setupContentProvider(ContentProviderProxy.class, Constants.AUTHORITY_PREFIX + "_proxy");

        Uri target = ContentProviderProxy.buildUri(0, ClientSetupTest.PLUGIN_AUTHORITY,
                Uri.parse("content://" + ClientSetupTest.PLUGIN_AUTHORITY + "/stickers/7"));
        assertEquals(null, proxy.query(target, null, null, null, null));
        assertEquals(0, proxy.delete(target, null, null));
    }

    @Test
    public void runsAPluginJobThroughJobProxy() throws Exception {
        // Installs the plugin for user 0 with PluginJob as its only service.
        DAActivityManagerService service = ClientSetupTest.installPlugin(null, PluginJob.class, 0);
        // The plugin's process is up first (findOrStartProcess returns once its client has attached): its
        // hooks put their own Instrumentation in place, whose shadow serves the bind below.
        assertTrue(service.findOrStartProcess(0, ClientSetupTest.PLUGIN, ClientSetupTest.PLUGIN, true, "test") >= 0);
        // The job service stays reachable to the end: its binder reaches it only through a weak reference.
        PluginJob pluginJob = Robolectric.buildService(PluginJob.class).create().get();
        // Robolectric's bindService on the application hands back this binder for the plugin's
        // ComponentName, so a bind to that component reaches this PluginJob instance.
        IBinder pluginJobService = pluginJob.onBind(new Intent());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(ClientSetupTest.PLUGIN, PluginJob.class.getName()), pluginJobService);
        // The engine schedules plugin job 42 under a host-side id; the scheduler callback below
        // only ever sees that host id, while PluginJob sees 42.
        int hostId = service.scheduleJob(0, ClientSetupTest.PLUGIN, 42, PluginJob.class.getName(), new PersistableBundle());
        // Gets "start <id>" and "finished <id>" entries, two for each run, in the order the
        // callbacks arrive.
        final List<String> acks = new ArrayList<>();
        // Only the start acknowledgement and jobFinished are recorded; the other callbacks do
        // nothing.
        IJobCallback.Stub scheduler = new IJobCallback.Stub() {
            public void acknowledgeGetTransferredDownloadBytesMessage(int j, int w, long b) { }
            public void acknowledgeGetTransferredUploadBytesMessage(int j, int w, long b) { }
            public void acknowledgeStartMessage(int j, boolean o) { acks.add("start " + j); }
            public void acknowledgeStopMessage(int j, boolean r) { }
            public android.app.job.JobWorkItem dequeueWork(int j) { return null; }
            public boolean completeWork(int j, int w) { return false; }
            public void jobFinished(int j, boolean r) { acks.add("finished " + j); }
            public void updateEstimatedNetworkBytes(int j, android.app.job.JobWorkItem i, long d, long u) { }
            public void updateTransferredNetworkBytes(int j, android.app.job.JobWorkItem i, long d, long u) { }
            public void setNotification(int j, int n, android.app.Notification no, int p) { }
        };

        JobProxy proxy = Robolectric.buildService(JobProxy.class).create().get();
        // Taken before the runs, because the started list also holds entries from earlier tests.
        int runs = PluginJob.started.size();
        // The job runs, finishes, and runs again when the scheduler starts it again
        for (int run = 1; run <= 2; run++) {
            // The JobParameters carry this scheduler as their callback and hostId as their job id;
            // JobProxy has to map hostId back to the plugin's job 42.
            IJobService.Stub.asInterface(proxy.onBind(new Intent())).startJob(new JobParameters(scheduler, null, hostId,
                    new PersistableBundle(), null, null, 0, false, false, false, null, null, null));
            // Polls for up to 30 s, idling the main looper every 10 ms, until this run's start and
            // finished acknowledgements are in: acks reaches 2 after the first run and 4 after the
            // second.
            for (long end = System.currentTimeMillis() + 30000; acks.size() < 2 * run && System.currentTimeMillis() < end; Thread.sleep(10)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        }

        // The plugin's service ran its own job 42; the scheduler heard back under its host id.
        assertEquals(runs + 2, PluginJob.started.size());
        // The latest job the plugin's service started is its own id 42, not the host id.
        assertEquals(Integer.valueOf(42), PluginJob.started.get(PluginJob.started.size() - 1));
        // Index 0 is the first run's start and index 3 the second run's finish, both under the
        // host id.
        assertEquals("start " + hostId, acks.get(0));
        assertEquals("finished " + hostId, acks.get(3));
        // Keeps pluginJob reachable up to this point, since its binder holds it only weakly and
        // the collector could otherwise reclaim it while the job runs.
        Reference.reachabilityFence(pluginJob);
    }

    @Test
    public void givesEachUserItsOwnAdvertisingId() throws Exception {
        // Installs the plugin for users 0 and 1; the process attached next, with pid 5151, belongs
        // to user 1, so the service can map that caller to user 1.
        DAActivityManagerService service = ClientSetupTest.installPlugin(null, null, 0, 1);
        // A process of user 1, as attached through InitializeProvider
        service.attachClient(7, new DAClientInfo(5151, DAClientManager.getInstance()), 1, ClientSetupTest.PLUGIN, ClientSetupTest.PLUGIN + ":ads");
        IAdvertisingIdService ids = IAdvertisingIdService.Stub.asInterface(
                Robolectric.buildService(AdvertisingIdService.class).create().get().onBind(new Intent()));

        // Binder.getCallingPid now returns 5151, the user-1 process. After the reset the caller is
        // the test's own pid, and the test expects user 0's id.
        ShadowBinder.setCallingPid(5151);
        String user1 = ids.getAdvertisingId();
        ShadowBinder.reset();
        String user0 = ids.getAdvertisingId();

        assertEquals(service.getPackageRegistry().getUserInfo(1).advertisingId, user1);
        assertEquals(service.getPackageRegistry().getUserInfo(0).advertisingId, user0);
        // The two users' ids must differ, so one user's id can't be linked to the other's.
        assertNotEquals(user0, user1);
        // Asking for a package other than the installed plugin is expected to be refused with a
        // SecurityException.
        try {
            ids.getAdvertisingIdForPackage("com.other");
            fail();
        } catch (SecurityException expected) {
        }
    }
}
