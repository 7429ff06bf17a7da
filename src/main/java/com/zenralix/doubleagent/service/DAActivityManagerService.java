/*
 * Runs the virtual activity-manager service inside the host app. It keeps track of client
 * processes for each virtual user, starts stub processes on demand and sends activity, service,
 * provider and broadcast requests into them. It also tears those processes down by package, by
 * user or on death. The process tables (mUidProcesses, mPidProcesses, mRunningPackages,
 * mLockedProcesses) are all guarded by the mUidProcesses lock, and the receiver tables are guarded
 * by the mReceivers lock; where both are taken, mUidProcesses is taken first. A process starts
 * when findOrStartProcess calls startProcessLocked, which parks a record in mPendingProcess and
 * launches a stub; the stub calls back into attachClient, which fills in that record before it is
 * filed. Manifest receivers are registered in the host as ReceiverProxy objects, which forward
 * into a client process through sendBroadcastToProcess and hold the broadcast open until
 * finishReceiver or a timeout.
 */
package com.zenralix.doubleagent.service;

import Reflection.android.app.ContextImpl;
import Reflection.android.app.HWLoadedApk;
import Reflection.android.app.PendingIntentJBMR2;
import Reflection.android.rms.resource.ReceiverResourceLP;
import Reflection.android.rms.resource.ReceiverResourceM;
import Reflection.com.android.internal.os.BinderInternal;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.PersistableBundle;
import android.os.Process;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.zenralix.doubleagent.ActivityRedirector;
import com.zenralix.doubleagent.ClientUtils;
import com.zenralix.doubleagent.PackageFilters;
import com.zenralix.doubleagent.Constants;
import com.zenralix.doubleagent.ProxyIntentUtils;
import com.zenralix.doubleagent.ClientEnvUtils;
import com.zenralix.doubleagent.VirtualSettings;
import com.zenralix.doubleagent.ActivityRouter;
import com.zenralix.doubleagent.client.ClientCallback;
import com.zenralix.doubleagent.client.DAClientInfo;
import com.zenralix.doubleagent.client.DAClientManager;
import com.zenralix.doubleagent.client.IOUtils;
import com.zenralix.doubleagent.config.LBELog;
import com.zenralix.doubleagent.service.account.AccountHelper;
import com.zenralix.doubleagent.service.account.AccountSyncHelper;
import com.zenralix.doubleagent.service.arm64.DAARM64Helper;
import com.zenralix.doubleagent.service.parser.DAReceiverInfoCache;
import com.zenralix.doubleagent.service.plugin.PluginHelper;
import com.zenralix.doubleagent.service.plugin.PluginManager;
import com.zenralix.doubleagent.service.proxy.KeepAliveService;
import com.zenralix.doubleagent.service.proxy.ServiceNotificationRemover;
import com.zenralix.doubleagent.utility.PackageManagerWrapper;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A process-wide singleton created through getInstance. The constructor wires up and starts every
 * helper service, so a single instance exists for the life of the host process.
 */
public class DAActivityManagerService extends DAActivityManager.DAActivityManagerStub {
    /**
     * findOrStartProcess returns a vpid, which is zero or more, on success, or one of these
     * negative codes; callers such as getContentProvider and sendBroadcastToProcess treat any
     * negative value as failure.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR = -1;
    public static final int RESULT_NOT_RUNNING = -2;
    public static final int RESULT_NOT_FOUND = -3;
    public static final int RESULT_RECURSIVE = -4;
    public static final int RESULT_BLOCKED = -5;
    /**
     * Used both as the idle-check delay and as the idle threshold. 24*60*60*1000 = 86,400,000 fits
     * easily in an int.
     */
    public static final int ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;
    public static final int MSG_IDLE_CHECK = 1;
    /**
     * Read without a lock by isInitialized and written only inside the synchronized getInstance,
     * so volatile makes the published instance visible to other threads.
     */
    private static volatile DAActivityManagerService sInstance = null;
    /**
     * Created eagerly and not reassigned anywhere in this class, so listeners can be registered
     * before the service itself exists.
     */
    private static CallbackDispatcher sEventDispatcher = new CallbackDispatcher();
    private Context mContext;
    private String mRemovingPackage;
    private int mCleaningUserId = -1;
    private ActivityManager mActivityManager;
    private ProcessDeathRecipients mDeathCallbacks;
    private VirtualConfig mVirtualConfig;
    /**
     * Keyed by vpid (the stub slot number), not by the OS pid; lookups by OS pid scan the values
     * instead.
     */
    private SparseArray<ProcessRecord> mPidProcesses;
    /**
     * Maps a vuid to a map from (process name, original package) to its record. The map object is
     * also the lock for all the process tables.
     */
    private final SparseArray<Map<ProcessKey, ProcessRecord>> mUidProcesses;
    /**
     * Maps a vuid to the packages loaded in any of its live processes. findOrStartProcess,
     * attachClient and the stop and cleanup paths keep it up to date, under the mUidProcesses
     * lock.
     */
    private SparseArray<Set<String>> mRunningPackages;
    /**
     * Maps a vpid to a latch held by service connections. allocateVpid treats a latched slot as
     * taken and hands it back only to the same vuid and process name.
     */
    private SparseArray<LockedProcess> mLockedProcesses;
    private VirtualPackageManager mPackageRegistry;
    private AlarmScheduler mAlarmScheduler;
    private ActivityRouter mActivityRouter;
    private AccountHelper mAccountHelper;
    private AccountSyncHelper mAccountSyncHelper;
    private DAPersistentStorage mPersistentStorage;
    private SettingsHelper mSettingsHelper;
    private SettingsStore mSettingsStore;
    private DAJobManager mJobManager;
    /**
     * Non-null only while startProcessLocked waits for a stub; attachClient matches the incoming
     * vpid against it to tell a requested start from an unsolicited one.
     */
    private ProcessRecord mPendingProcess;
    private NetworkHelper mNetworkHelper;
    private PendingIntentRegistry mPendingIntents;
    /**
     * Maps a broadcast token to its in-flight delivery, under its own lock. Entries leave through
     * finishReceiver, the timeout handler, a failed send or process death.
     */
    private Map<IBinder, PendingBroadcast> mPendingBroadcasts;
    private BroadcastTimeoutHandler mTimeoutHandler;
    private DownloadHelper mDownloadHelper;
    private List<ProcessListener> mProcessListeners;
    private IdleCheckHandler mIdleHandler;
    /**
     * Three levels: vuid, then package, then receiver key (the class name, or "!" plus the class
     * name for static receivers), holding the host-side proxies registered for that receiver.
     */
    private SparseArray<Map<String, Map<String, List<ReceiverProxy>>>> mReceivers;
    /**
     * Packages whose receivers were registered in full, not static-only. isReceiverRegistered
     * reads only this set.
     */
    private SparseArray<Set<String>> mReceiverPackages;
    private NotificationService mNotificationService;
    private StatsReporter mStatsReporter;
    private StatsHelper mStatsHelper;
    private PluginManager mPluginManager;
    private PluginHelper mPluginHelper;
    /**
     * Once enableProxy sets it, every later setProcessState call pushes the proxy to all processes
     * of the reporting user again.
     */
    private boolean mProxyEnabled;

    public static boolean isInitialized() {
        return null != sInstance;
    }

    /**
     * Stores the application context, so the singleton never keeps a caller's Activity or other
     * short-lived context alive.
     */
    public synchronized static DAActivityManagerService getInstance(Context context) {
        if (null == sInstance) {
            sInstance = new DAActivityManagerService(context.getApplicationContext());
        }
        return sInstance;
    }

    public static void registerEventListener(ServiceEventListener listener) {
        sEventDispatcher.addListener(listener);
    }

    public static CallbackDispatcher getEventDispatcher() {
        return sEventDispatcher;
    }

    /**
     * The order matters: helper detection runs first, because Constants.helperInstalled and
     * maxProcesses affect the package registry and vpid allocation. The helpers are started only
     * after every one is built. restoreProcesses needs the started registry.
     */
    private DAActivityManagerService(Context context) {
        DAClientManager.create(-1).init(context);
        patchReceiverWhitelist(context);
        HandlerThread broadcastThread = new HandlerThread("BroadcastThread");
        broadcastThread.start();

        // Detect if we have installed the 64bit helper
        SharedPreferences prefs = VirtualSettings.getPrefs();
        // Besides returning the match result, this call stores the helper's uid in
        // Constants.helperUid.
        boolean has64bitHelper = checkSignatureMatch(context);
        LBELog.i("ARM64 Helper install status: %s", has64bitHelper);
        boolean has64bitHelperPref = prefs.getBoolean("native_64bit_helper", false);

        // The preference is written only when the detected state differs from the stored one. The
        // same difference is passed to the package registry below.
        if (has64bitHelper != has64bitHelperPref) {
            prefs.edit().putBoolean("native_64bit_helper", has64bitHelper).commit();
        }
        Constants.helperInstalled = has64bitHelper;
        if (has64bitHelper) {
            // Raising the limit to 100 opens the vpid range 50 to 99, which allocateVpid gives to
            // 64-bit packages when the helper is present.
            Constants.maxProcesses = 100;
        }
        mContext = context;
        mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        mUidProcesses = new SparseArray<>();
        mDeathCallbacks = new ProcessDeathRecipients();
        mPidProcesses = new SparseArray<>();
        mReceivers = new SparseArray<>();
        mReceiverPackages = new SparseArray<>();
        ClientEnvUtils.initialize(mContext, true);
        mVirtualConfig = VirtualConfig.getInstance();
        mSettingsHelper = new SettingsHelper(this);
        // The third argument is true exactly when the helper's install state has changed since the
        // last stored value.
        mPackageRegistry = new VirtualPackageManager(context, this, has64bitHelper != has64bitHelperPref);
        mNotificationService = new NotificationService(this);
        if (Build.VERSION.SDK_INT >= 21) {
            // JobInfo-based scheduling exists only from API 21, so below that mJobManager stays
            // null.
            mJobManager = new DAJobManager(mContext);
        }
        mPendingProcess = null;
        mPendingBroadcasts = new HashMap<>();
        // The timeout handler runs on BroadcastThread. registerReceivers passes this handler as
        // the scheduler, so proxy onReceive calls and timeouts share that thread.
        mTimeoutHandler = new BroadcastTimeoutHandler(broadcastThread.getLooper());
        mProcessListeners = new ArrayList<>();
        mRunningPackages = new SparseArray<>();
        mLockedProcesses = new SparseArray<>();
        mSettingsStore = new SettingsStore(this);
        // A stored preference takes priority. Otherwise the host configuration decides, if there
        // is one, and the result is saved so that later starts skip the lookup.
        if (prefs.contains("low_memory_mode")) {
            Constants.lowMemoryMode = prefs.getBoolean("low_memory_mode", false);
        } else {
            HostConfig hostConfig = VirtualSettings.getConfigProvider();
            if (null != hostConfig) {
                Constants.lowMemoryMode = hostConfig.isLowMemoryDevice();
            }
            prefs.edit().putBoolean("low_memory_mode", Constants.lowMemoryMode).commit();
        }
        if (Constants.lowMemoryMode) {
            LBELog.i("DAActivityManager running in low memory mode");
        } else {
            LBELog.i("DAActivityManager running in normal mode");
        }
        // If in low memory mode don't spawn extra worker threads
        //
        if (!Constants.lowMemoryMode) {
            // Each BinderThread blocks in the binder thread pool, which adds threads for serving
            // incoming client calls; low-memory mode does without them.
            for (int i = 0; i < Constants.binderThreadCount; ++i) {
                new BinderThread(i).start();
            }
        }
        mActivityRouter = new ActivityRouter(this);
        mAccountHelper = new AccountHelper(context, this, mPackageRegistry);
        mAccountSyncHelper = new AccountSyncHelper(context, this, mPackageRegistry, mAccountHelper);
        mPendingIntents = new PendingIntentRegistry();

        // Idle checks run on the main looper, apart from broadcast work.
        mIdleHandler = new IdleCheckHandler(Looper.getMainLooper());
        try {
            // Any exception from starting the keep-alive service is printed and construction goes
            // on.
            context.startService(new Intent(context, KeepAliveService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        mStatsReporter = StatsReporter.getInstance(mContext);
        mStatsReporter.attach(this);
        mStatsHelper = new StatsHelper(mContext);
        mDownloadHelper = DownloadHelper.create(this);
        mPersistentStorage = new DAPersistentStorage(mVirtualConfig, mContext);
        mAlarmScheduler = new AlarmScheduler(this);
        mNetworkHelper = new NetworkHelper(this);
        mPluginManager = new PluginManager(mContext, this);
        mPluginHelper = new PluginHelper(mContext, this);

        // Helpers start only after all of them are constructed, since several are given references
        // to one another (the account sync helper, for example, gets mAccountHelper).
        mSettingsHelper.start();
        mPackageRegistry.start(broadcastThread.getLooper());
        mAccountHelper.start();
        mDownloadHelper.start();
        mAccountSyncHelper.start();
        mNetworkHelper.start();
        mPluginHelper.start();
        mPluginManager.start();

        // Re-registers host-side receivers for packages the restart tracker allows, so their
        // broadcasts can start them again without an explicit launch.
        restoreProcesses(Constants.lowMemoryMode);

        // Trigger system broadcasts
        //
        if (!Constants.lowMemoryMode) {
            // Normal mode sends a boot-completed broadcast to every virtual user one second later,
            // on the broadcast thread; low-memory mode never sends it.
            mTimeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    broadcastSystemEvent(true);
                }
            }, 1000);
        }
        mProxyEnabled = false;
    }

    /**
     * Does something only when the HWLoadedApk reflection class resolved and the application
     * context is an Application. If the receiver resource is a ReceiverResourceM, the host package
     * is put first in its whitelist; for example, ["a","b"] becomes [host,"a","b"], and a null
     * list becomes [host]. If ReceiverResourceM is missing but ReceiverResourceLP exists, that
     * object's mResourceConfig is cleared instead.
     */
    @SuppressWarnings("unchecked")
    private void patchReceiverWhitelist(Context context) {
        if (null == HWLoadedApk.Class) return;
        if (!(context.getApplicationContext() instanceof Application)) return;
        Context base = ((Application) context.getApplicationContext()).getBaseContext();
        Object packageInfo = ContextImpl.mPackageInfo.get(base);
        if (null == packageInfo) return;
        Object receiverResource = HWLoadedApk.mReceiverResource.get(packageInfo);
        if (null == receiverResource) return;
        // When ReceiverResourceM resolved but the object is some other class, nothing is changed
        // and the LP branch is not tried.
        if (null != ReceiverResourceM.Class) {
            if (ReceiverResourceM.Class.isAssignableFrom(receiverResource.getClass())) {
                String[] whiteList = ReceiverResourceM.mWhiteList.get(receiverResource);
                List<String> mergedList = new ArrayList<>();
                mergedList.add(context.getPackageName());
                if (null != whiteList) {
                    for (String packageName : whiteList) {
                        mergedList.add(packageName);
                    }
                }
                ReceiverResourceM.mWhiteList.set(receiverResource, mergedList.toArray(new String[mergedList.size()]));
            }
        } else if (null != ReceiverResourceLP.Class) {
            ReceiverResourceLP.mResourceConfig.set(receiverResource, null);
        }
    }

    /**
     * Builds one intent and sends it to each virtual user. The intent has no component or package,
     * so sendBroadcastAsUser delivers it to a user only when isIntentHandled finds a matching
     * filter.
     */
    public void broadcastSystemEvent(boolean isBoot) {
        Intent intent = null;
        if (isBoot) {
            intent = new Intent(Intent.ACTION_BOOT_COMPLETED);
        } else {
            intent = new Intent("android.net.conn.CONNECTIVITY_CHANGE");
            // getActiveNetworkInfo returns null when no network is active; the connectivity intent
            // is then sent without the network extras.
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (null != activeNetworkInfo) {
                intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                        activeNetworkInfo);
                intent.putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE,
                        activeNetworkInfo.getType());
            }
        }
        int[] users = mPackageRegistry.getUserIds();
        for (int user : users) {
            sendBroadcastAsUser(user, intent);
        }
    }

    public VirtualPackageManager getPackageRegistry() {
        return mPackageRegistry;
    }

    public AccountHelper getAccountHelper() {
        return mAccountHelper;
    }

    public AccountSyncHelper getAccountSyncHelper() {
        return mAccountSyncHelper;
    }

    public AlarmScheduler getAlarmScheduler() {
        return mAlarmScheduler;
    }

    public NotificationService getNotificationService() {
        return mNotificationService;
    }

    public NetworkHelper getNetworkHelper() {
        return mNetworkHelper;
    }

    public PluginManager getPluginManager() {
        return mPluginManager;
    }

    public PluginHelper getPluginHelper() {
        return mPluginHelper;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Null listeners are ignored and a listener already present is not added again, so it is
     * notified once per event.
     */
    public void addProcessListener(ProcessListener listener) {
        if (null != listener) {
            synchronized (mProcessListeners) {
                if (!mProcessListeners.contains(listener)) {
                    mProcessListeners.add(listener);
                }
            }
        }
    }

    /**
     * Null is ignored, and removing a listener that is absent does nothing.
     */
    public void removeProcessListener(ProcessListener listener) {
        if (null != listener) {
            synchronized (mProcessListeners) {
                if (mProcessListeners.contains(listener)) {
                    mProcessListeners.remove(listener);
                }
            }
        }
    }

    /**
     * Copies the user's running packages under the lock, then removes the registry's system
     * packages from the copy, outside the lock. The parameter is a vuid, and the result is empty
     * when the user has no running packages.
     */
    public Set<String> getUserPackages(int uid) {
        Set<String> result;
        synchronized (mUidProcesses) {
            Set<String> processPackages = mRunningPackages.get(uid);
            if (processPackages == null) {
                result = new HashSet<>();
            } else {
                result = new HashSet<>(processPackages);
            }
        }
        String[] systemPackages = mPackageRegistry.getSystemPackages();
        for (String systemPackage : systemPackages) {
            result.remove(systemPackage);
        }
        return result;
    }

    public boolean isPackageVisible(int vuid, String packageName) {
        return !mPackageRegistry.isPackageHidden(vuid, packageName);
    }

    /**
     * True only when the exact process record exists and bindService has set its serviceConnected
     * flag; a process that exists but never went through bindService reports false.
     */
    public boolean isProcessStarted(int vuid, String packageName, String processName) {
        synchronized (mUidProcesses) {
            Map<ProcessKey, ProcessRecord> processes = mUidProcesses.get(vuid);
            if (processes != null && null != packageName) {
                ProcessRecord processRecord = processes.get(makeProcessKey(vuid, packageName, processName));
                return null != processRecord ? processRecord.serviceConnected : false;
            }
        }
        return false;
    }

    /**
     * Looks at every process of the user whose init package matches. If any has a client binder
     * whose pingBinder fails, the whole user is force-stopped and orphaned stubs are killed,
     * including helper-side orphans when the helper is present. For example, one dead process of
     * package p under vuid 3 stops every process of vuid 3.
     */
    public void cleanupDeadProcess(int vuid, String packageName) {
        boolean dead = false;
        synchronized (mUidProcesses) {
            Map<ProcessKey, ProcessRecord> processes = mUidProcesses.get(vuid);
            if (null != processes) {
                for (Map.Entry<ProcessKey, ProcessRecord> processEntry : processes.entrySet()) {
                    ProcessRecord processRecord = processEntry.getValue();
                    if (!TextUtils.equals(packageName, processRecord.initPackage)) {
                        continue;
                    }
                    if (processRecord.appThread != null && !processRecord.appThread.asBinder().pingBinder()) {
                        dead = true;
                        break;
                    }
                }
            }
        }
        if (dead) {
            stopUser(vuid);
            IOUtils.killOrphans(true);
            if (Constants.helperInstalled) {
                DAARM64Helper.killOrphans(mContext, true);
            }
        }
    }

    /**
     * Returns deep copies of the per-user package sets, so callers can change or iterate them
     * without holding the lock.
     */
    public SparseArray<Set<String>> getRunningPackagesByUser() {
        SparseArray<Set<String>> result = new SparseArray<>();
        synchronized (mUidProcesses) {
            for (int i = 0; i < mRunningPackages.size(); ++i) {
                int vuid = mRunningPackages.keyAt(i);
                Set<String> packages = mRunningPackages.valueAt(i);
                if (null != packages) {
                    result.put(vuid, new HashSet<>(packages));
                }
            }
        }
        return result;
    }

    @Override
    public int findOrStartProcess(int vuid, String packageName, String requestedProcess, boolean create, String hint) {
        String processName = ClientEnvUtils.resolveProcessName(requestedProcess, packageName);
        ProcessRecord processRecord;
        if (packageName.equals(mRemovingPackage)) {
            return RESULT_RECURSIVE;
        }
        if (mCleaningUserId == vuid) {
            return RESULT_RECURSIVE;
        }
        if (mPackageRegistry.isPackageBlocked(packageName)) {
            return RESULT_BLOCKED;
        }
        synchronized (mUidProcesses) {
            processRecord = findProcess(vuid, packageName, processName);
            if (null == processRecord) {
                if (!create) {
                    return RESULT_NOT_RUNNING;
                } else {
                    // Must be worked out before startProcessLocked, because the new record already
                    // lists packageName and would make isPackageRunning return true.
                    boolean introducesPackage = !isPackageRunning(vuid, packageName);
                    // Runs while holding mUidProcesses; startProcessLocked waits for the stub to
                    // attach, so other process-table calls wait behind a process start.
                    processRecord = startProcessLocked(vuid, packageName, processName, hint);
                    if (null == processRecord) {
                        return RESULT_ERROR;
                    } else if (introducesPackage) {
                        Set<String> processPackages = mRunningPackages.get(vuid);
                        if (processPackages == null) {
                            processPackages = new HashSet<>();
                            mRunningPackages.put(vuid, processPackages);
                        }
                        processPackages.add(packageName);
                    }
                }
            } else {
                processRecord.packages.add(packageName);
            }
        }
        return processRecord.vpid;
    }

    @Override
    public int stopPackage(int vuid, String packageName) {
        int result = stopPackageProcesses(vuid, packageName);
        notifyProcessListeners(vuid, packageName, false);
        return result;
    }

    /**
     * "com.phantom" is never torn down here and always returns RESULT_OK. mRemovingPackage makes
     * findOrStartProcess refuse to restart this package with RESULT_RECURSIVE while teardown runs. It is
     * cleared in finally, so an exception cannot leave the package blocked.
     */
    private int stopPackageProcesses(int vuid, String packageName) {
        try {
            if (TextUtils.equals(packageName, "com.phantom")){
                return RESULT_OK;
            }
            mRemovingPackage = packageName;
            Set<ProcessRecord> toKill = new HashSet<>();
            synchronized (mUidProcesses) {
                synchronized (mReceivers) {
                    if (!PackageFilters.isKeepAlivePackage(packageName)) {
                        unregisterReceivers(vuid, packageName, true);
                    }
                }
                Map<ProcessKey, ProcessRecord> processes = mUidProcesses.get(vuid);
                if (null == processes) {
                    return RESULT_NOT_FOUND;
                }
                // Matches on record.packages, not only initPackage, so a shared process that
                // loaded this package as a guest is killed too.
                Iterator<ProcessRecord> iterator = processes.values().iterator();
                while (iterator.hasNext()) {
                    ProcessRecord record = iterator.next();
                    if (record.packages.contains(packageName)) {
                        // Unregistering from the death list first means the coming process deaths
                        // do not also run cleanupProcessRecord for records already removed here.
                        mDeathCallbacks.unregister(record.appThread);
                        mPidProcesses.remove(record.vpid);
                        record.markedForKill = true;
                        iterator.remove();
                        toKill.add(record);
                    }
                }
                Set<String> processPackages = mRunningPackages.get(vuid);
                if (null != processPackages) {
                    processPackages.remove(packageName);
                }
                mActivityRouter.refresh();
            }
            // exitProcess runs after the lock is released; a RemoteException is ignored, because
            // the client may already be gone.
            for (ProcessRecord toKillRecord : toKill) {
                try {
                    toKillRecord.appThread.exitProcess();
                } catch (RemoteException e) {
                }
            }
            Set<Integer> arm64Pids = new HashSet<>();
            for (ProcessRecord toKillRecord : toKill) {
                // vpids from 50 up belong to the helper's processes, so they are killed through
                // DAARM64Helper. Process.killProcess can only kill processes of the caller's own
                // uid.
                if (toKillRecord.vpid >= 50) {
                    arm64Pids.add(toKillRecord.pid);
                } else {
                    Process.killProcess(toKillRecord.pid);
                }
            }
            if (arm64Pids.size() > 0) {
                DAARM64Helper.killProcesses(mContext, arm64Pids);
            }
            cancelPackageNotifications(vuid, packageName);
            mPackageRegistry.setPackageStopped(vuid, packageName, true);
            return RESULT_OK;
        } finally {
            mRemovingPackage = null;
        }
    }

    @Override
    public int stopUser(int vuid) {
        return stopUser(vuid, true);
    }

    /**
     * force == true kills every process of the user and also informs the settings helper when the
     * result is RESULT_OK. force == false spares processes that host a protected package or the
     * one extra hard-coded package added here.
     */
    public int stopUser(int vuid, boolean force) {
        Set<String> whitelistPackages = force ? null : new HashSet<>(PackageFilters.protectedPackages);
        if (null != whitelistPackages) {
            whitelistPackages.add("com.facebook.katana");
        }
        int result = killUserProcesses(vuid, whitelistPackages);
        if (result == RESULT_OK) {
            if (force) {
                mSettingsHelper.onUserStopped(vuid);
            }
        }
        return result;
    }

    public int killUserProcesses(int vuid, Set<String> whitelistPackages) {
        return killProcessesExcept(vuid, whitelistPackages, true);
    }

    /**
     * mCleaningUserId makes findOrStartProcess return RESULT_RECURSIVE for this uid until the finally
     * resets it to -1. This keeps processes from being respawned mid-teardown. Only one uid can be
     * marked at a time.
     */
    private int killProcessesExcept(int vuid, Set<String> whitelistPackages, boolean attached) {
        try {
            mCleaningUserId = vuid;
            Set<ProcessRecord> toKill = new HashSet<>();
            Set<String> reportPackages = new HashSet<>();
            for (String packageName : mPackageRegistry.getPackagesForUser(vuid).keySet()) {
                synchronized (mReceivers) {
                    if (!PackageFilters.isKeepAlivePackage(packageName)) {
                        unregisterReceivers(vuid, packageName, true);
                    }
                }
            }

            synchronized (mUidProcesses) {
                Map<ProcessKey, ProcessRecord> processes = mUidProcesses.get(vuid);
                if (null == processes) {
                    return RESULT_NOT_FOUND;
                }
                for (ProcessRecord record : processes.values()) {
                    // A non-null whitelist spares any process that hosts at least one listed
                    // package.
                    if (null != whitelistPackages) {
                        // Spare the process if any of its packages is whitelisted
                        boolean killable = true;
                        // For example, with the whitelist {a} and a process hosting {a,b}, that
                        // process stays alive and neither a nor b is reported as stopped.
                        for (String packageName : record.packages) {
                            if (whitelistPackages.contains(packageName)) {
                                killable = false;
                                break;
                            }
                        }
                        if (!killable) {
                            continue;
                        }
                    }
                    if (TextUtils.equals(record.initPackage, "com.phantom")){
                        continue;
                    }
                    toKill.add(record);
                    reportPackages.addAll(record.packages);
                    mDeathCallbacks.unregister(record.appThread);
                    mPidProcesses.remove(record.vpid);
                    record.markedForKill = true;
                }

                // removeAll on the values view removes the matching map entries; the user's map is
                // dropped once it is empty, so later lookups see no user.
                processes.values().removeAll(toKill);
                if (processes.size() == 0) {
                    mUidProcesses.remove(vuid);
                }
                Set<String> processPackages = mRunningPackages.get(vuid);
                if (null != processPackages) {
                    // Only the packages of killed processes leave the running set; packages that
                    // live only in spared processes stay listed as running.
                    processPackages.removeAll(reportPackages);
                    if (processPackages.size() == 0) {
                        mRunningPackages.remove(vuid);
                    }
                }
                for (String reportPackage : reportPackages) {
                    cancelPackageNotifications(vuid, reportPackage);
                }
                mActivityRouter.refresh();
            }
            for (ProcessRecord toKillRecord : toKill) {
                try {
                    toKillRecord.appThread.exitProcess();
                } catch (RemoteException e) {
                }
            }
            Set<Integer> arm64Pids = new HashSet<>();
            for (ProcessRecord toKillRecord : toKill) {
                if (toKillRecord.vpid >= 50) {
                    arm64Pids.add(toKillRecord.pid);
                } else {
                    Process.killProcess(toKillRecord.pid);
                }
            }
            if (arm64Pids.size() > 0) {
                DAARM64Helper.killProcesses(mContext, arm64Pids);
            }
            // Packages are marked stopped and listeners told only after the processes have been
            // asked to exit and killed.
            for (String reportPackage : reportPackages) {
                mPackageRegistry.setPackageStopped(vuid, reportPackage, true);
                notifyProcessListeners(vuid, reportPackage, false);
            }
        } finally {
            mCleaningUserId = -1;
        }
        return RESULT_OK;
    }

    @Override
    public Intent resolveActivityIntent(int vuid, ClientCallback client, IBinder token, Intent inputIntent, ActivityInfo stubInfo, Bundle options, int requestCode) {
        ProcessRecord record;
        synchronized (mUidProcesses) {
            record = findRecordByClient(vuid, client);
        }
        return null != record ? mActivityRouter.prepareActivityIntent(vuid, record, token, inputIntent, stubInfo, options, requestCode) : null;
    }

    @Override
    public Intent[] resolveActivityIntents(int vuid, ClientCallback client, IBinder token, Intent[] initialIntents, ActivityInfo[] stubInfo, Bundle options) {
        ProcessRecord record;
        synchronized (mUidProcesses) {
            record = findRecordByClient(vuid, client);
        }
        return null != record ? mActivityRouter.prepareActivityIntents(vuid, record, token, initialIntents, stubInfo, options) : null;
    }

    @Override
    public void bindService(int vuid, ClientCallback client, IBinder serviceToken, ComponentName service, int callPid, int callUid, String callPackage, String hostPackage, int flags, Intent replacedIntent, int taskId, int replacedFlags) {
        ProcessRecord record;
        synchronized (mUidProcesses) {
            record = findRecordByClient(vuid, client);
            if (null != record) {
                record.serviceConnected = true;
            }
        }
        if (null != record) {
            mActivityRouter.onActivityCreated(record, serviceToken, service, callPid, callUid, callPackage, hostPackage, flags, replacedIntent, taskId, replacedFlags);
        }
        sEventDispatcher.onComponentStarted(service);
    }

    @Override
    public void stopServiceRecord(int vuid, ClientCallback client, ComponentName serviceComponent) {
        sEventDispatcher.onServiceStopped(serviceComponent);
    }

    @Override
    public void bringServiceToFront(int vuid, ClientCallback client, ComponentName serviceComponent) {
        sEventDispatcher.onServiceBroughtToFront(serviceComponent);
    }

    @Override
    public void removeBinder(IBinder token) {
        mActivityRouter.removeActivity(token, true);
    }

    @Override
    public void unregisterBinder(IBinder token) {
        mActivityRouter.removeActivity(token, false);
    }

    @Override
    public DAParceledListSlice getRecentTasks(int vuid, int flags) {
        return new DAParceledListSlice<>(mActivityRouter.getRecentTasks(vuid, flags));
    }

    @Override
    public DAParceledListSlice getRunningTasks(int vuid, int count, int flags) {
        return new DAParceledListSlice(mActivityRouter.getRunningTasks(vuid, count, flags));
    }

    @Override
    public int getTaskForActivity(int vuid, IBinder callingActivity, int checkingUid, boolean multiUser) {
        return mActivityRouter.queryTask(vuid, callingActivity, checkingUid, multiUser);
    }

    @Override
    public DAParceledListSlice getRunningServices(int uid, int maxNum) {
        List<ActivityManager.RunningServiceInfo> runningServices = mActivityManager.getRunningServices(maxNum);
        for (int i = 0; i < runningServices.size(); ) {
            ActivityManager.RunningServiceInfo serviceInfo = runningServices.get(i);
            if (serviceInfo.uid == Process.myUid() && ProxyIntentUtils.parseServiceVpid(serviceInfo.service.getClassName()) >= 0) {
                runningServices.remove(i);
            } else {
                i++;
            }
        }
        Map<ProcessKey, ProcessRecord> processes = new HashMap<>();
        synchronized (mUidProcesses) {
            Map<ProcessKey, ProcessRecord> userProcesses = mUidProcesses.get(uid);
            if (null != userProcesses) {
                processes.putAll(userProcesses);
            }
        }
        for (ProcessRecord record : processes.values()) {
            if (mPackageRegistry.isSystemPackage(record.initPackage)) {
                // System package
                continue;
            }
            try {
                runningServices.addAll(record.appThread.getRunningServices());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return new DAParceledListSlice(runningServices);
    }

    @Override
    public DAParceledListSlice getRunningAppProcesses(int vuid) {
        SparseArray<ProcessRecord> activeStatus = new SparseArray<>();
        synchronized (mUidProcesses) {
            Map<ProcessKey, ProcessRecord> userProcesses = mUidProcesses.get(vuid);
            if (null != userProcesses) {
                for (ProcessRecord record : userProcesses.values()) {
                    if (mPackageRegistry.isSystemPackage(record.initPackage)) {
                        // System package
                        continue;
                    }
                    activeStatus.put(record.pid, record);
                }
            }
        }
        List<ActivityManager.RunningAppProcessInfo> processes = mActivityManager.getRunningAppProcesses();
        if (Constants.helperInstalled) {
            List<ActivityManager.RunningAppProcessInfo> arm64Processes = DAARM64Helper.getRunningAppProcesses(mContext);
            if (null != arm64Processes) {
                processes.addAll(arm64Processes);
            }
        }
        for (int i = 0; i < processes.size(); ) {
            ActivityManager.RunningAppProcessInfo process = processes.get(i);
            if (process.pid == Process.myPid()) {
                processes.remove(i);
                continue;
            }
            if (process.uid != Process.myUid() && !(Constants.helperInstalled && process.uid == Constants.helperUid)) {
                ++i;
                continue;
            }
            ProcessRecord record = activeStatus.get(process.pid);
            if (null != record) {
                process.importanceReasonCode = ActivityManager.RunningAppProcessInfo.REASON_UNKNOWN;
                process.importanceReasonComponent = null;
                process.importanceReasonPid = 0;
                process.processName = record.processName;
                process.pkgList = record.packages.toArray(new String[0]);
                ++i;
            } else {
                processes.remove(i);
                continue;
            }
        }
        return new DAParceledListSlice(processes);
    }

    @Override
    public boolean checkComponentEnabled(int vuid, String processName, ComponentName componentName, int enabled) {
        try {
            ProcessRecord processRecord;
            synchronized (mUidProcesses) {
                processRecord = findProcess(vuid, componentName.getPackageName(), processName);
            }
            return null != processRecord ? processRecord.appThread.checkComponent(componentName, enabled) : false;
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public DANotificationRecord enqueueNotification(int vuid, String pkg, int id, String tag, Notification notification, ComponentName componentName, IBinder callback) {
        return mNotificationService.enqueueNotification(vuid, pkg, id, tag, notification, componentName, callback);
    }

    @Override
    public DANotificationRecord getNotification(int vuid, String packageName, int id, String tag) {
        return mNotificationService.getNotification(vuid, packageName, id, tag);
    }

    @Override
    public void cancelNotification(int vuid, String packageName) {
        mNotificationService.cancelNotifications(vuid, packageName, false);
    }

    /**
     * Move a service to foreground state
     */
    @Override
    public void setServiceForeground(int vuid, ComponentName componentName, boolean foreground) {
        mNotificationService.setServiceForeground(vuid, componentName, foreground);
    }

    @Override
    public PendingIntent getActivityPendingIntent(int vuid, String packageName, int requestCode, String resultWho, PendingIntent request) {
        HostConfig hostConfig = VirtualSettings.getConfigProvider();
        return null != hostConfig ? hostConfig.wrapPendingIntent(vuid, packageName, requestCode, resultWho, request) : null;
    }

    private void cancelPackageNotifications(int vuid, String pkg) {
        mNotificationService.cancelNotifications(vuid, pkg, true);
    }

    @Override
    public IBinder getContentProvider(int vuid, ProviderInfo info) {
        int attachVpid = findOrStartProcess(vuid, info.packageName, info.processName, true, ProxyIntentUtils.providerStartReason(info));
        if (attachVpid < 0) {
            return null;
        }
        ProcessRecord record;
        synchronized (mUidProcesses) {
            record = getProcessByVpid(attachVpid);
        }
        if (null == record) {
            return null;
        }
        try {
            return record.appThread.getProviderBinder(info);
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void registerReceiver(int vuid, ClientCallback client, IBinder receiverToken, IntentFilter filter) {
        synchronized (mUidProcesses) {
            ProcessRecord record = findRecordByClient(vuid, client);
            if (null != record) {
                record.intentFilters.put(receiverToken, filter);
            }
        }
    }

    @Override
    public void unregisterReceiver(int vuid, ClientCallback client, IBinder receiverToken) {
        synchronized (mUidProcesses) {
            ProcessRecord record = findRecordByClient(vuid, client);
            if (null != record) {
                record.intentFilters.remove(receiverToken);
            }
        }
    }

    @Override
    public boolean isIntentHandled(int vuid, Intent intent) {
        synchronized (mUidProcesses) {
            Map<ProcessKey, ProcessRecord> processes = mUidProcesses.get(vuid);
            if (null != processes) {
                for (ProcessRecord process : processes.values()) {
                    for (IntentFilter filter : process.intentFilters.values()) {
                        if (filter == null) {
                            continue;
                        }
                        if (filter.match(null, intent, false, DAActivityManagerService.class.getSimpleName()) >= 0) {
                            return true;
                        }
                    }
                }
            }
        }

        synchronized (mReceivers) {
            for (int i = 0; i < mReceivers.size(); ++i) {
                Map<String, Map<String, List<ReceiverProxy>>> packageProxies = mReceivers.valueAt(i);
                for (Map<String, List<ReceiverProxy>> processProxies : packageProxies.values()) {
                    for (List<ReceiverProxy> proxies : processProxies.values()) {
                        ReceiverProxy proxy = proxies.size() > 0 ? proxies.get(0) : null;
                        if (null == proxy) {
                            continue;
                        }
                        IntentFilter[] filters = proxy.receiverInfo.filters;
                        if (null == filters || filters.length <= 0) {
                            continue;
                        }
                        for (int j = 0; j < filters.length; ++j) {
                            if (filters[j].match(null, intent, false, DAActivityManagerService.class.getSimpleName()) >= 0) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void finishReceiver(int vuid, ClientCallback client, PendingResultInfo pendingResultInfo) {
        synchronized (mPendingBroadcasts) {
            PendingBroadcast pendingBroadcast = mPendingBroadcasts.remove(pendingResultInfo.token);
            mTimeoutHandler.removeMessages(0, pendingResultInfo.token);
            if (null == pendingBroadcast) {
                LBELog.w("Unable to find record for broadcast token %s", pendingResultInfo.token);
            }
        }
        pendingResultInfo.getPendingResult().finish();
    }

    @Override
    public void broadcastIntent(Intent intent, String receiverPermission, boolean ordered, boolean sticky) {
        if (sticky) {
            mContext.sendStickyBroadcast(intent);
        } else if (ordered) {
            mContext.sendOrderedBroadcast(intent, receiverPermission);
        } else {
            mContext.sendBroadcast(intent, receiverPermission);
        }
    }

    @Override
    public int scheduleJob(int vuid, String packageName, int jobId, String serviceClassName, PersistableBundle extras) {
        return mJobManager.scheduleJob(vuid, packageName, jobId, serviceClassName, extras);
    }

    @Override
    public int cancelJob(int vuid, String packageName, int jobId) {
        return mJobManager.cancelJob(vuid, packageName, jobId);
    }

    @Override
    public void cancelAllJobs(int vuid, String packageName) {
        mJobManager.cancelAllJobs(vuid, packageName);
    }

    @Override
    public List<JobInfo> getPendingJobs(int vuid, String packageName) {
        return mJobManager.getAllPendingJobs(vuid, packageName);
    }

    @Override
    public void setPackageState(int vuid, String packageName, String processName, int state) {
        boolean foreground = isForegroundPid(Binder.getCallingPid());
        mStatsReporter.reportPackageState(vuid, packageName, processName, state, foreground);
        if (null != sEventDispatcher) {
            if (!mPackageRegistry.isSystemPackage(packageName)) {
                sEventDispatcher.onPackageStateChanged(packageName, foreground);
            }
        }
    }

    /**
     * reportOnly == true skips stats, start tracking and the stopped-flag change, and only
     * reports the attach. The event gets the part of the name before ':'. For example,
     * "com.a:remote" reports "com.a".
     */
    public void reportProcessAttached(int vuid, int vpid, int pid, String packageName, boolean reportOnly) {
        if (!reportOnly) {
            // Stats use the original package name when the registry maps packageName to one, and
            // packageName otherwise.
            String logicalPackageName = mPackageRegistry.getOriginalPackage(packageName);
            if (null == logicalPackageName) {
                logicalPackageName = packageName;
            }
            mStatsHelper.onProcessStarted(vuid, pid, logicalPackageName);
            if (PackageFilters.isTrackedPackage(packageName)) {
                mSettingsHelper.onPackageStarted(vuid, packageName);
            }
            if (mPackageRegistry.setPackageStopped(vuid, packageName, false)) {
                onPackageLaunched(packageName);
                notifyProcessListeners(vuid, packageName, true);
            }
            if (!mPackageRegistry.isSystemPackage(packageName)) {
                RestartTracker restartTracker = RestartTracker.getInstance(mContext);
                restartTracker.onPackageStarted(vuid, packageName);
            }
        }
        if (null != sEventDispatcher && !TextUtils.isEmpty(packageName)) {
            int i = packageName.indexOf(":");
            if (i != -1) {
                packageName = packageName.substring(0, i);
            }
            if (packageName.length() > 0) {
                sEventDispatcher.onProcessAttached(packageName);
            }
        }
    }

    public void onPackageLaunched(String packageName) {
        if (null != sEventDispatcher && !TextUtils.isEmpty(packageName)) {
            sEventDispatcher.onPackageLaunched(packageName);
        }
    }

    @Override
    public void setProcessState(int vuid, int pid, String processName, String action) {
        if (null != sEventDispatcher) {
            sEventDispatcher.onProcessStateChanged(vuid, pid, processName, action);
        }
        if (mProxyEnabled) {
            android.util.Log.d("AJ_LP", "reportFirstActivity setProxy");
            enableProxy(vuid);
        }
    }

    @Override
    public int checkPackageAccess(int vuid, String packageName, String processName, String callerPackageName) {
        synchronized (mUidProcesses) {
            Map<ProcessKey, ProcessRecord> processes = mUidProcesses.get(vuid);
            if (null != processes) {
                ProcessRecord processRecord = processes.get(makeProcessKey(vuid, packageName, processName));
                if (null != processRecord && null != processRecord.appThread) {
                    try {
                        return processRecord.appThread.getRunningUid(callerPackageName);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return 0;
    }

    @Override
    public void connectServiceToProcess(int vuid, ClientCallback client, IBinder serviceToken, int vpid, ComponentName componentName) {
        synchronized (mUidProcesses) {
            ProcessRecord targetRecord = mPidProcesses.get(vpid);
            ProcessRecord callerRecord = findRecordByClient(vuid, client);
            if (null != targetRecord && null != targetRecord.appThread) {
                try {
                    targetRecord.appThread.registerService(client, serviceToken, componentName);
                    if (null != callerRecord) {
                        callerRecord.binders.add(serviceToken);
                    }
                    recordBinderForProcess(serviceToken, targetRecord);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void disconnectServiceConnection(int vuid, ClientCallback client, IBinder serviceToken) {
        synchronized (mUidProcesses) {
            Map<ProcessKey, ProcessRecord> processes = mUidProcesses.get(vuid);
            if (null != processes) {
                for (ProcessRecord record : processes.values()) {
                    if (null != record.appThread) {
                        try {
                            record.appThread.unregisterService(client, serviceToken);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            ProcessRecord callerRecord = findRecordByClient(vuid, client);
            if (null != callerRecord) {
                callerRecord.binders.remove(serviceToken);
            }
            removeBinderFromLocks(serviceToken);
        }
    }

    @Override
    public String[] getPackagesForPid(int pid) {
        synchronized (mUidProcesses) {
            for (int i = 0; i < mPidProcesses.size(); ++i) {
                ProcessRecord record = mPidProcesses.valueAt(i);
                if (null != record && record.pid == pid) {
                    return record.packages.toArray(new String[0]);
                }
            }
            return null;
        }
    }

    @Override
    public int checkOp(int vuid, String packageName, int op, int packageUid) {
        if (null == packageName) {
            return 0;
        }
        if ("android.permission.INTERACT_ACROSS_USERS".equals(packageName) ||
                "android.permission.INTERACT_ACROSS_USERS_FULL".equals(packageName)) {
            return -1;
        } else if (packageUid == 0 || packageUid == 1000) {
            return 0;
        } else if (packageUid == Process.myUid() || packageUid == 99999 ||
                (Constants.helperInstalled && packageUid == Constants.helperUid)) {
            // When op is the host's own pid, the binder's calling pid is used instead, so an
            // in-host call is charged to the remote client.
            String[] callerPackages = getPackagesForPid(op == Process.myPid() ? Binder.getCallingPid() : op);
            if (callerPackages != null && callerPackages.length > 0) {
                return mPackageRegistry.checkPermission(vuid, packageName, callerPackages[0]);
            } else {
                return mPackageRegistry.checkHostPermission(packageName, getContext().getPackageName());
            }
        } else {
            return mContext.checkPermission(packageName, op, packageUid);
        }
    }

    @Override
    public void registerIntentSender(IBinder target, String packageName, int vuid) {
        mPendingIntents.register(target, packageName, vuid);
    }

    @Override
    public String getPackageForIntentSender(IBinder target) {
        PendingIntentData data = mPendingIntents.get(target);
        String packageName;
        if (null != data) {
            packageName = data.packageName;
        } else {
            PendingIntent pendingIntent = PendingIntentData.toPendingIntent(target);
            if (null != pendingIntent) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    Intent intent = PendingIntentJBMR2.getIntent.invoke(pendingIntent);
                    if (null != intent) {
                        packageName = ProxyIntentUtils.getTargetPackage(intent);
                        if (null != packageName) {
                            return packageName;
                        }
                    }
                }
                packageName = pendingIntent.getTargetPackage();
            } else {
                packageName = null;
            }
        }
        return packageName;
    }

    @Override
    public int getUidForIntentSender(IBinder target) {
        PendingIntentData data = mPendingIntents.get(target);
        int uid;
        if (null != data) {
            uid = data.uid;
        } else {
            PendingIntent pendingIntent = PendingIntentData.toPendingIntent(target);
            if (null != pendingIntent && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                Intent intent = PendingIntentJBMR2.getIntent.invoke(pendingIntent);
                if (null != intent) {
                    return ProxyIntentUtils.getTargetUid(intent);
                }
            }
            uid = -1;
        }
        return uid;
    }

    @Override
    public void unregisterIntentSender(IBinder target) {
        mPendingIntents.unregister(target);
    }

    @Override
    public void registerDownload(int vuid, long downloadId, String packageName, String listenerId) {
        // The calling identity is cleared so the download helper acts with the host's identity
        // rather than the binder caller's, and it is restored afterwards.
        long ident = Binder.clearCallingIdentity();
        mDownloadHelper.registerDownload(vuid, downloadId, packageName, listenerId);
        Binder.restoreCallingIdentity(ident);
    }

    @Override
    public void removeDownloads(long[] downloadIds) {
        long ident = Binder.clearCallingIdentity();
        mDownloadHelper.removeDownloads(downloadIds);
        Binder.restoreCallingIdentity(ident);
    }


    @Override
    public int getPackageIcon(String packageName) {
        return null != sEventDispatcher ? sEventDispatcher.getPackageIcon(packageName) : 0;
    }

    @Override
    public int getVersion() {
        return null != sEventDispatcher ? sEventDispatcher.getVersion() : 0;
    }

    @Override
    public void setAppMode(int vuid, String packageName, String processName, int mode) {
        mAlarmScheduler.setAppMode(vuid, packageName, processName, mode);
    }

    @Override
    public String getSettingsValue(int vuid, int userId, String packageName) {
        return mSettingsStore.getValue(vuid, userId, packageName);
    }

    @Override
    public void putSettingsValue(int vuid, int userId, String packageName, String value) {
        mSettingsStore.putValue(vuid, userId, packageName, value);
    }

    @Override
    public void startNotificationRemover(int vpid) {
        mContext.startService(getServiceNotificationIntent(vpid));
    }

    @Override
    public PendingIntent getNotificationRemoverIntent(int vpid) {
        // The intent carries no vpid and the request code is always 0, so every vpid on the same
        // side (host or helper) gets an equal PendingIntent.
        return PendingIntent.getService(mContext, 0, getServiceNotificationIntent(vpid), 0);
    }

    /**
     * A job whose package is no longer installed for its user makes all of that package's jobs be
     * cancelled, and null is returned as if no job were found.
     */
    public Pair<DAJobManager.JobId, DAJobManager.JobConfig> getJob(int jobId) {
        Pair<DAJobManager.JobId, DAJobManager.JobConfig> pair = mJobManager.findJob(jobId);
        if (pair != null && !mPackageRegistry.isPackageInstalled(pair.first.vuid, pair.first.packageName)) {
            mJobManager.cancelAllJobs(pair.first.vuid, pair.first.packageName);
            pair = null;
        }
        return pair;
    }

    public void launchPackage(int vuid, String packageName) {
        startActivityForUser(vuid, packageName, null);
    }

    public void startActivityForUser(int vuid, String packageName, Bundle options) {
        // The launch intent comes from the host package-manager wrapper; nothing starts when it
        // returns null.
        Intent intent = new PackageManagerWrapper(mContext).getLaunchIntentForPackage(packageName);
        if (intent != null) {
            startActivityForUser(vuid, intent, options);
        }
    }

    public DownloadHelper getDownloadHelper() {
        return mDownloadHelper;
    }

    public void startActivityForUser(int userId, Intent intent) {
        startActivityInternal(mContext, userId, null, null, null,
                intent, null, -1);
    }

    public void startActivityForUser(int userId, Intent intent, Bundle options) {
        startActivityInternal(mContext, userId, null, null, null, intent, options, -1);
    }

    /**
     * Resolves the target activity when none is given and follows an alias to its targetActivity.
     * A package installed in the virtual space is started through the activity router's rewritten
     * intent, which becomes startActivityForResult only for an Activity context with requestCode
     * >= 0. Otherwise the intent is passed through ActivityRedirector and started by the host, and
     * any exception is swallowed. Options are passed only on API 16+.
     */
    public void startActivityInternal(Context context, int vuid, ClientCallback client, IBinder token, ActivityInfo containerInfo, Intent inputIntent, Bundle options, int requestCode) {
        Intent targetIntent = null;
        ActivityInfo targetInfo = containerInfo;
        if (null == targetInfo) {
            ResolveInfo resolveInfo = mPackageRegistry.resolveActivity(vuid, inputIntent, 0);
            if (null != resolveInfo) {
                targetInfo = resolveInfo.activityInfo;
            }
            if (null == targetInfo) {
                return;
            }
        }
        if (targetInfo.targetActivity != null) {
            ComponentName componentName = new ComponentName(targetInfo.packageName, targetInfo.targetActivity);
            ResolveInfo resolveInfo = mPackageRegistry.resolveActivity(vuid, new Intent().setComponent(componentName), 0);
            if (null == resolveInfo) {
                return;
            }
            targetInfo = resolveInfo.activityInfo;
            // Only an explicit intent is re-pointed at the alias target; an implicit intent keeps
            // no component.
            if (inputIntent.getComponent() != null) {
                inputIntent.setComponent(componentName);
            }
        }
        if (mPackageRegistry.isPackageInstalled(vuid, targetInfo.packageName)) {
            ProcessRecord fromRecord = null;
            if (null != client) {
                synchronized (mUidProcesses) {
                    fromRecord = findRecordByClient(vuid, client);
                }
            }
            Intent finalIntent;
            // Without a known calling process, the result token is dropped and the launch must
            // open a new task.
            if (null == fromRecord) {
                token = null;
                inputIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            finalIntent = mActivityRouter.prepareActivityIntent(vuid, fromRecord, token, inputIntent, targetInfo, options, requestCode);
            if (null != finalIntent) {
                // A non-Activity context cannot start into an existing task, so NEW_TASK is added.
                if (!(context instanceof Activity)) {
                    finalIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                if (context instanceof Activity && requestCode >= 0) {
                    Activity activityContext = (Activity) context;
                    if (null != options && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        activityContext.startActivityForResult(finalIntent, requestCode, options);
                    } else {
                        activityContext.startActivityForResult(finalIntent, requestCode);
                    }
                } else if (null != options && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    context.startActivity(finalIntent, options);
                } else {
                    context.startActivity(finalIntent);
                }
                sEventDispatcher.onActivityLaunched(new ComponentName(targetInfo.packageName, targetInfo.name));
            }
        } else {
            try {
                targetIntent = inputIntent;
                ActivityRedirector.redirect(vuid, context, targetIntent);
                if (null != options && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    context.startActivity(targetIntent, options);
                } else {
                    context.startActivity(targetIntent);
                }
            } catch (Exception e) {
                // Ignore original startActivity() going to fail
            }
        }
    }

    public void startServiceForUser(int userId, Intent intent) {
        startServiceInternal(userId, null, intent);
    }

    /**
     * For an installed package, the service's process is found or started first and the intent is
     * rewritten to address that vpid. For anything else, the original intent goes to the host
     * unchanged. Nothing happens when no service resolves, and exceptions from startService are
     * ignored.
     */
    public void startServiceInternal(int userId, ServiceInfo serviceInfo, Intent inputIntent) {
        Intent intent = inputIntent;

        ServiceInfo targetInfo = serviceInfo;
        if (null == targetInfo) {
            ResolveInfo resolveInfo = mPackageRegistry.resolveService(userId, inputIntent, 0);
            if (null != resolveInfo) {
                targetInfo = resolveInfo.serviceInfo;
            }
            if (null == targetInfo) {
                return;
            }
        }
        if (mPackageRegistry.isPackageInstalled(userId, targetInfo.packageName)) {
            int vpid = findOrStartProcess(userId, targetInfo.packageName, targetInfo.processName, true, ProxyIntentUtils.serviceStartReason(targetInfo, inputIntent));
            intent = ProxyIntentUtils.wrapServiceIntent(userId, vpid, inputIntent, targetInfo);
        }
        if (null != intent) {
            try {
                mContext.startService(intent);
            } catch (Exception e) {
                // No-op
            }
        }
    }

    public boolean bindServiceForUser(int userId, Intent intent, ServiceConnection conn, int flags) {
        return bindServiceInternal(userId, null, intent, conn, flags);
    }

    /**
     * Works the same way as startServiceInternal, except that the bind wrapper also gets the
     * checkPackageAccess value for the service class. The result is the host's bindService result,
     * or false when nothing resolves.
     */
    public boolean bindServiceInternal(int userId, ServiceInfo serviceInfo, Intent inputIntent, ServiceConnection conn, int flags) {
        Intent intent = inputIntent;

        ServiceInfo targetInfo = serviceInfo;
        if (null == targetInfo) {
            ResolveInfo resolveInfo = mPackageRegistry.resolveService(userId, inputIntent, 0);
            if (null != resolveInfo) {
                targetInfo = resolveInfo.serviceInfo;
            }
            if (null == targetInfo) {
                return false;
            }
        }
        if (mPackageRegistry.isPackageInstalled(userId, targetInfo.packageName)) {
            int vpid = findOrStartProcess(userId, targetInfo.packageName, targetInfo.processName, true, ProxyIntentUtils.serviceStartReason(targetInfo, inputIntent));
            intent = ProxyIntentUtils.wrapBindServiceIntent(userId, vpid, inputIntent, targetInfo,
                    checkPackageAccess(userId, targetInfo.packageName, targetInfo.processName, targetInfo.name));
        }
        return null != intent ? mContext.bindService(intent, conn, flags) : false;
    }

    /**
     * Handles two kinds of request. A requested start, whose vpid matches mPendingProcess, only
     * fills in that record; startProcessLocked files it afterwards. An unsolicited attach must
     * pass every check and is then filed here in every table. Both build the same client
     * configuration and register full receivers when needed, and both report the attach.
     */
    public DAClientConfig attachClient(int vpid, DAClientInfo clientInfo, int vuid, String initPackage, String processName) {
        DAClientConfig clientConfig = null;
        // This branch takes no mUidProcesses lock, so it does not wait on startProcessLocked,
        // which holds that lock while the stub starts.
        if (null != mPendingProcess && mPendingProcess.vpid == vpid) {
            mPendingProcess.appThread = clientInfo.client;
            mPendingProcess.pid = clientInfo.pid;

            clientConfig = new DAClientConfig();
            clientConfig.uid = mPendingProcess.uid;
            clientConfig.vpid = mPendingProcess.vpid;
            clientConfig.packageName = mPendingProcess.initPackage;
            clientConfig.processName = mPendingProcess.processName;

            // Pick a proper stub client for loading
            //
            if (vpid >= 50 && Constants.helperInstalled) {
                clientConfig.stubPackage = Constants.helperPackage;
                clientConfig.stubUid = Constants.helperUid;
            } else {
                clientConfig.stubPackage = mContext.getPackageName();
                clientConfig.stubUid = Process.myUid();
            }
            clientConfig.hostPackage = mContext.getPackageName();

            clientConfig.server = this;
            clientConfig.packageService = mPackageRegistry;
            clientConfig.accountService = mAccountHelper;
            clientConfig.clientSettings = mVirtualConfig.toBundle();
            clientConfig.syncService = mAccountSyncHelper;
            clientConfig.packageData = mPackageRegistry.getProcessConfig(vuid, mPendingProcess.initPackage, mPendingProcess.processName);
            clientConfig.environment = ClientEnvUtils.getEnvironment(null);
            clientConfig.user = mPackageRegistry.getUserInfo(clientConfig.uid);
            clientConfig.themeConfig = mPluginHelper.getPluginConfig(vuid, mPendingProcess.initPackage, true);
            clientConfig.pluginConfigs = mPluginManager.getPluginConfig(vuid, mPendingProcess.initPackage);
            synchronized (mReceivers) {
                // Packages restored with only static receivers count as not registered here, so
                // the first attach upgrades them to full registration.
                if (!isReceiverRegistered(mPendingProcess.uid, mPendingProcess.initPackage)) {
                    registerReceivers(mPendingProcess.uid, mPendingProcess.initPackage, false);
                }
            }
            reportProcessAttached(vuid, vpid, clientInfo.pid, mPendingProcess.initPackage, false);
        } else if (vuid < 0 || processName == null || initPackage == null) {
            return null;
        } else {
            LBELog.i("Unsolicited process attach request from vpid %d pid %d vuid %d process %s", vpid, clientInfo.pid, vuid, processName);
            ProcessRecord record;
            synchronized (mUidProcesses) {
                // Rejects an unsolicited attach when its vpid is already used or the same vuid and
                // process name already run elsewhere. It also rejects one whose vpid is latched by
                // a different process; for example, a latch for vuid 0 "p" refuses vuid 0 "q" at
                // that vpid.
                if (mPidProcesses.indexOfKey(vpid) >= 0) {
                    LBELog.e("Rejected process attach request, vpid %d already occupied", vpid);
                    return null;
                }
                for (int i = 0; i < mPidProcesses.size(); i++) {
                    ProcessRecord some = mPidProcesses.valueAt(i);
                    if (some.uid == vuid && TextUtils.equals(some.processName, processName)) {
                        LBELog.e("Rejected process attach request, vuid %d process %s is occupied by vpid %d", vuid, processName, some.vpid);
                        return null;
                    }
                }

                LockedProcess lockedProcess = mLockedProcesses.get(vpid);
                if (null != lockedProcess && (lockedProcess.uid != vuid || !TextUtils.equals(lockedProcess.processName, processName))) {
                    LBELog.e("Rejected process attach request from %d, vuid %d process %s is currently locked", vpid, lockedProcess.uid, lockedProcess.processName);
                    return null;
                }

                record = new ProcessRecord(clientInfo.pid, vuid, vpid);
                record.appThread = clientInfo.client;
                record.processName = processName;
                record.initPackage = initPackage;
                record.packages.add(initPackage);

                Map<ProcessKey, ProcessRecord> processes = mUidProcesses.get(vuid);
                if (null == processes) {
                    processes = new HashMap<>();
                    mUidProcesses.put(record.uid, processes);
                }
                processes.put(makeProcessKey(vuid, initPackage, processName), record);

                Set<String> processPackages = mRunningPackages.get(vuid);
                if (null == processPackages) {
                    processPackages = new HashSet<>();
                    mRunningPackages.put(vuid, processPackages);
                }
                processPackages.add(initPackage);

                // Death watching starts at filing time, so cleanupProcessRecord runs if this
                // unsolicited client dies later.
                mDeathCallbacks.register(record.appThread, record);
                mPidProcesses.put(record.vpid, record);
                recordProcessActivity(record);
            }
            synchronized (mReceivers) {
                if (!isReceiverRegistered(vuid, initPackage)) {
                    registerReceivers(vuid, initPackage, false);
                }
            }
            reportProcessAttached(vuid, vpid, clientInfo.pid, initPackage, false);

            clientConfig = new DAClientConfig();
            clientConfig.uid = record.uid;
            clientConfig.vpid = record.vpid;
            clientConfig.processName = record.processName;

            // Pick a proper stub client for loading
            //
            if (vpid >= 50 && Constants.helperInstalled) {
                clientConfig.stubPackage = Constants.helperPackage;
                clientConfig.stubUid = Constants.helperUid;
            } else {
                clientConfig.stubPackage = mContext.getPackageName();
                clientConfig.stubUid = Process.myUid();
            }
            clientConfig.hostPackage = mContext.getPackageName();
            clientConfig.packageName = initPackage;
            clientConfig.server = this;
            clientConfig.packageService = mPackageRegistry;
            clientConfig.accountService = mAccountHelper;
            clientConfig.clientSettings = mVirtualConfig.toBundle();
            clientConfig.syncService = mAccountSyncHelper;
            clientConfig.packageData = mPackageRegistry.getProcessConfig(clientConfig.uid, initPackage, processName);
            clientConfig.environment = ClientEnvUtils.getEnvironment(null);
            clientConfig.user = mPackageRegistry.getUserInfo(clientConfig.uid);
            clientConfig.themeConfig = mPluginHelper.getPluginConfig(clientConfig.uid, initPackage, true);
            clientConfig.pluginConfigs = mPluginManager.getPluginConfig(clientConfig.uid, initPackage);
        }
        return clientConfig;
    }

    @Override
    public void stopApp(int userId, String packageName) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, "com.phantom.PhantomService"));
        try {
            startServiceForUser(userId, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void forceStopPackage(int userId, String packageName) {
        stopPackageProcesses(userId, packageName);
        notifyProcessListeners(userId, packageName, false);
    }

    /**
     * Stamps the record and schedules the first idle check a day ahead only when none is pending;
     * checkIdleProcesses takes over the rescheduling after that.
     */
    private void recordProcessActivity(ProcessRecord record) {
        record.lastActiveTime = SystemClock.uptimeMillis();
        if (!mIdleHandler.hasMessages(MSG_IDLE_CHECK)) {
            mIdleHandler.sendEmptyMessageDelayed(MSG_IDLE_CHECK, ONE_DAY_MILLIS);
        }
    }

    /**
     * Records idle for about a day are reported again through reportProcessAttached with reportOnly
     * set, and their timestamp is renewed. The cutoff is 3 s early so a check firing right on
     * schedule still catches them. The next check is scheduled a day after the oldest remaining
     * lastActiveTime.
     */
    private void checkIdleProcesses() {
        synchronized (mUidProcesses) {
            long nextProcessActivity = -1;
            int processCount = mPidProcesses.size();
            // For example, at uptime 100,000,000 ms the cutoff is 100,000,000 - 86,400,000 + 3,000
            // = 13,603,000 ms.
            long cutoffTime = SystemClock.uptimeMillis() - ONE_DAY_MILLIS + 3 * 1000;
            for (int i = 0; i < processCount; ++i) {
                ProcessRecord record = mPidProcesses.valueAt(i);
                if (record != null) {
                    if (record.lastActiveTime <= cutoffTime) {
                        // The package reported is the first one available: initPackage, then any
                        // loaded package, then the process name.
                        if(!TextUtils.isEmpty(record.initPackage)) {
                            reportProcessAttached(record.uid, record.vpid, record.pid, record.initPackage, true);
                        } else if (null != record.packages && record.packages.size() > 0) {
                            reportProcessAttached(record.uid, record.vpid, record.pid, record.packages.iterator().next(), true);
                        } else {
                            reportProcessAttached(record.uid, record.vpid, record.pid, record.processName, true);
                        }
                        record.lastActiveTime = SystemClock.uptimeMillis();
                    }
                    // Keeps the smallest lastActiveTime seen, counting refreshed records at their
                    // new time. For example, times 5,000 and 2,000 give 2,000, so the next check
                    // is at 2,000 + 86,400,000.
                    nextProcessActivity = nextProcessActivity > 0 ? (nextProcessActivity < record.lastActiveTime ? nextProcessActivity : record.lastActiveTime) : record.lastActiveTime;
                }
            }
            // When there are no records, nothing is rescheduled; the next process start schedules
            // a check again through recordProcessActivity.
            if (nextProcessActivity > 0) {
                mIdleHandler.removeMessages(MSG_IDLE_CHECK);
                mIdleHandler.sendEmptyMessageAtTime(MSG_IDLE_CHECK, nextProcessActivity + ONE_DAY_MILLIS);
            }
        }
    }

    /**
     * Picks the route from what the intent names. An explicit component must be installed for the
     * user. A named package must be known to the registry and targets the helper when it is
     * 64-bit. An implicit intent goes ahead only if isIntentHandled finds a receiver. Protected
     * actions are renamed in the last two cases. Send errors are swallowed, and the result is true
     * whenever an intent was built.
     */
    public boolean sendBroadcastAsUser(int vuid, Intent intent) {
        ComponentName componentName = intent.getComponent();
        String packageName = intent.getPackage();
        Intent targetIntent;
        if (null != componentName) {
            if (mPackageRegistry.isPackageInstalled(vuid, componentName.getPackageName())) {
                // Intent.setPackage throws when a selector is set, so the package is pinned only
                // for intents without a selector.
                if (null == intent.getSelector()) {
                    intent.setPackage(componentName.getPackageName());
                }
                targetIntent = ProxyIntentUtils.wrapBroadcastForComponent(vuid, componentName, intent);
            } else {
                return false;
            }
        } else if (null != packageName) {
            DAPackage daPackage = mPackageRegistry.getPackage(vuid, packageName);
            if (null != daPackage) {
                if (Constants.helperInstalled && daPackage.is64Bit) {
                    targetIntent = ProxyIntentUtils.wrapBroadcastForPackage(vuid, packageName, Constants.helperPackage, intent);
                } else {
                    targetIntent = ProxyIntentUtils.wrapBroadcastForPackage(vuid, packageName, mContext.getPackageName(), intent);
                }
                if (mPackageRegistry.isProtectedAction(targetIntent.getAction())) {
                    targetIntent.setAction(ProxyIntentUtils.wrapAction(targetIntent.getAction()));
                }
            } else {
                return false;
            }
        } else {
            if (isIntentHandled(vuid, intent)) {
                if (Constants.helperInstalled) {
                    targetIntent = ProxyIntentUtils.wrapBroadcastForPackage(vuid, packageName, null, intent);
                } else {
                    targetIntent = ProxyIntentUtils.wrapBroadcastForPackage(vuid, packageName, mContext.getPackageName(), intent);
                }
                if (mPackageRegistry.isProtectedAction(targetIntent.getAction())) {
                    targetIntent.setAction(ProxyIntentUtils.wrapAction(targetIntent.getAction()));
                }
            } else {
                return false;
            }
        }
        try {
            mContext.sendBroadcast(targetIntent);
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Mirrors sendBroadcastAsUser but sends sticky. In the implicit case the proxy-change action
     * is renamed like a protected action, so applyProxySettings' sticky broadcast is wrapped too.
     */
    public boolean sendStickyBroadcastAsUser(int vuid, Intent intent) {
        ComponentName componentName = intent.getComponent();
        String packageName = intent.getPackage();
        Intent targetIntent = null;
        if (null != componentName) {
            if (mPackageRegistry.isPackageInstalled(vuid, componentName.getPackageName())) {
                if (null == intent.getSelector()) {
                    intent.setPackage(componentName.getPackageName());
                }
                targetIntent = ProxyIntentUtils.wrapBroadcastForComponent(vuid, componentName, intent);
            } else {
                return false;
            }
        } else if (null != packageName) {
            DAPackage daPackage = mPackageRegistry.getPackage(vuid, packageName);
            if (null != daPackage) {
                if (Constants.helperInstalled && daPackage.is64Bit) {
                    targetIntent = ProxyIntentUtils.wrapBroadcastForPackage(vuid, packageName, Constants.helperPackage, intent);
                } else {
                    targetIntent = ProxyIntentUtils.wrapBroadcastForPackage(vuid, packageName, mContext.getPackageName(), intent);
                }
                if (mPackageRegistry.isProtectedAction(targetIntent.getAction())) {
                    targetIntent.setAction(ProxyIntentUtils.wrapAction(targetIntent.getAction()));
                }
            } else {
                return false;
            }
        } else {
            if (isIntentHandled(vuid, intent)) {
                if (Constants.helperInstalled) {
                    targetIntent = ProxyIntentUtils.wrapBroadcastForPackage(vuid, packageName, null, intent);
                } else {
                    targetIntent = ProxyIntentUtils.wrapBroadcastForPackage(vuid, packageName, mContext.getPackageName(), intent);
                }
                if (mPackageRegistry.isProtectedAction(targetIntent.getAction()) || targetIntent.getAction().equals("android.intent.action.PROXY_CHANGE"))
                {
                    targetIntent.setAction(ProxyIntentUtils.wrapAction(targetIntent.getAction()));
                }
            } else {
                return false;
            }
        }
        try {
            mContext.sendStickyBroadcast(targetIntent);
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Takes a copy of the user's records under the lock, drops system packages, and fills the pids
     * array in the same iteration that fills the result, so index i refers to the same process in
     * both. Bit 1 of needMemory adds total PSS, which getProcessMemoryInfo returns in the order of
     * the pids array.
     */
    public List<RunningProcessInfo> getProcessList(int userId, int needMemory) {
        Map<ProcessKey, ProcessRecord> processes = new HashMap<>();
        synchronized (mUidProcesses) {
            Map<ProcessKey, ProcessRecord> processRecords = mUidProcesses.get(userId);
            if (null != processRecords) {
                processes.putAll(processRecords);
            }
        }
        Iterator<Map.Entry<ProcessKey, ProcessRecord>> iterator = processes.entrySet().iterator();
        while (iterator.hasNext()) {
            ProcessRecord record = iterator.next().getValue();
            if (mPackageRegistry.isSystemPackage(record.initPackage)) {
                iterator.remove();
            }
        }
        int[] pids = new int[processes.size()];
        List<RunningProcessInfo> result = new ArrayList<>(processes.size());
        int i = 0;
        for (ProcessKey key : processes.keySet()) {
            ProcessRecord record = processes.get(key);
            RunningProcessInfo info = new RunningProcessInfo();
            info.packageName = record.initPackage;
            info.processName = key.processName;
            pids[i] = record.pid;
            result.add(info);
            ++i;
        }
        // Bit 1 requests memory usage
        if ((needMemory & 1) != 0 && i > 0) {
            Debug.MemoryInfo[] memoryInfos = mActivityManager.getProcessMemoryInfo(pids);
            for (i = 0; i < memoryInfos.length; ++i) {
                result.get(i).totalPss = memoryInfos[i].getTotalPss();
            }
        }
        return result;
    }

    /**
     * Prevent sending broadcast for uninstalled pkgs.
     */
    public boolean shouldSkipPackageEvent(int vuid, Intent intent, String packageName) {
        String action = intent.getAction();
        if (!TextUtils.isEmpty(action)) {
            if (TextUtils.equals(Intent.ACTION_PACKAGE_FULLY_REMOVED, action)
                    || TextUtils.equals(Intent.ACTION_PACKAGE_REMOVED, action)
                    || TextUtils.equals(Intent.ACTION_PACKAGE_ADDED, action)
                    || TextUtils.equals(Intent.ACTION_PACKAGE_REPLACED, action)
                    || TextUtils.equals(Intent.ACTION_PACKAGE_RESTARTED, action)) {
                if (intent.getData() != null) {
                    String pkg = intent.getData().getSchemeSpecificPart();
                    if (TextUtils.equals(pkg, packageName)) {
                        return true;
                    } else if (mPackageRegistry.isPackageInstalled(vuid, pkg)) {
                        Bundle extras = intent.getExtras();
                        if (null != extras && extras.containsKey(Intent.EXTRA_UID)) {
                            intent.putExtra(Intent.EXTRA_UID, Process.myUid());
                        }
                    }
                }
            } else if ((TextUtils.equals(Intent.ACTION_PACKAGE_CHANGED, action) ||
                    TextUtils.equals(Intent.ACTION_PACKAGE_DATA_CLEARED, action)) &&
                    intent.getData() != null) {
                String pkg = intent.getData().getSchemeSpecificPart();
                if (pkg != null && mPackageRegistry.isPackageInstalled(vuid, pkg)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only the install-referrer action reaches the dispatcher; every other intent passes through
     * untouched.
     */
    private void handleInstallReferrer(int vuid, ComponentName componentName, Intent intent) {
        if (TextUtils.equals(intent.getAction(), "com.android.vending.INSTALL_REFERRER")) {
            CallbackDispatcher eventDispatcher = getEventDispatcher();
            if (null != eventDispatcher) {
                eventDispatcher.onInstallReferrer(vuid, componentName, intent);
            }
        }
    }

    /**
     * Checks that the package is installed, skips package events as needed, and may rewrite or
     * drop download-complete intents. It then starts the receiver's process and hands the
     * broadcast over. A false result means the caller must finish the broadcast result itself.
     */
    public boolean sendBroadcastToProcess(int vuid, ComponentName componentName, String processName, PendingResultInfo pendingResultInfo, Intent intent) {
        boolean result = true;
        if (!mPackageRegistry.isPackageInstalled(vuid, componentName.getPackageName())) {
            return false;
        }
        if (shouldSkipPackageEvent(vuid, intent, componentName.getPackageName())) {
            return false;
        }
        if (TextUtils.equals(intent.getAction(), "android.intent.action.DOWNLOAD_COMPLETE")) {
            intent = mDownloadHelper.handleDownloadComplete(vuid, intent, componentName);
            if (null == intent) {
                return false;
            }
        }
        handleInstallReferrer(vuid, componentName, intent);
        int attachVpid = findOrStartProcess(vuid, componentName.getPackageName(), processName, true, ProxyIntentUtils.receiverStartReason(componentName, intent));
        ProcessRecord record;
        synchronized (mUidProcesses) {
            record = getProcessByVpid(attachVpid);
        }
        if (null != record) {
            try {
                synchronized (mPendingBroadcasts) {
                    // The pending entry and its timeout are registered before the remote call, so
                    // a finishReceiver that arrives right away finds them. The catch undoes both
                    // if the call fails.
                    PendingBroadcast pendingBroadcast = new PendingBroadcast(vuid, processName, intent, pendingResultInfo);
                    mPendingBroadcasts.put(pendingResultInfo.token, pendingBroadcast);
                    // After 9 s without finishReceiver, the timeout handler finishes the result
                    // and removes the entry.
                    mTimeoutHandler.sendMessageDelayed(mTimeoutHandler.obtainMessage(0, pendingResultInfo.token), 9000L);
                }
                record.appThread.sendPendingResult(componentName, pendingResultInfo, intent);
            } catch (Exception e) {
                synchronized (mPendingBroadcasts) {
                    mPendingBroadcasts.remove(pendingResultInfo.token);
                    mTimeoutHandler.removeMessages(0, pendingResultInfo.token);
                }
                result = false;
                e.printStackTrace();
            }
        } else {
            result = false;
        }
        return result;
    }

    public void markPackageDead(String packageName) {
        if (!TextUtils.isEmpty(packageName) && null != sEventDispatcher) {
            sEventDispatcher.onPackageDead(packageName);
        }
    }

    /**
     * Returns an empty string when no dispatcher is set.
     */
    public String getDeviceId() {
        return null != sEventDispatcher ? sEventDispatcher.getDeviceId() : "";
    }

    public void setLaunchPackage(String packageName) {
        if (null != sEventDispatcher) {
            sEventDispatcher.onPackageMarkedLaunched(packageName);
        }
    }

    /**
     * Kills nothing; it resets receivers. Each affected user loses every receiver for the package
     * and gets them back, in full for keep-alive packages and static-only for others. vuid -1
     * means every user the package is installed for.
     */
    public void restartPackageProcesses(int vuid, String packageName) {
        if (vuid == -1) {
            List<Integer> affectedUids = mPackageRegistry.getUsersForPackage(packageName);
            synchronized (mReceivers) {
                for (int affectedUid : affectedUids) {
                    unregisterReceivers(affectedUid, packageName, true);
                    registerReceivers(affectedUid, packageName, !PackageFilters.isKeepAlivePackage(packageName));
                }
            }
        } else {
            synchronized (mReceivers) {
                unregisterReceivers(vuid, packageName, true);
                registerReceivers(vuid, packageName, !PackageFilters.isKeepAlivePackage(packageName));
            }
        }
    }

    /**
     * Scans by OS pid and returns the first record that matches, or null.
     */
    public ProcessRecord findProcessByPid(int pid) {
        synchronized (mUidProcesses) {
            for (int i = 0; i < mPidProcesses.size(); ++i) {
                ProcessRecord record = mPidProcesses.valueAt(i);
                if (record.pid == pid) {
                    return record;
                }
            }
        }
        return null;
    }

    public boolean isLowMemoryMode() {
        return Constants.lowMemoryMode;
    }

    /**
     * Only stores the preference; Constants.lowMemoryMode keeps its value until the constructor
     * reads it again on the next start.
     */
    public void setLowMemoryMode(boolean mode) {
        SharedPreferences prefs = VirtualSettings.getPrefs();
        prefs.edit().putBoolean("low_memory_mode", mode).commit();
    }

    protected String dump() {
        StringBuffer output = new StringBuffer();
        mActivityRouter.dump(output);
        return output.toString();
    }

    /**
     * Only packages the restart tracker accepts are touched. In low-memory mode only keep-alive
     * packages register, static-only. In normal mode keep-alive packages register in full and all
     * others static-only.
     */
    private void restoreProcesses(boolean lowMemory) {
        SparseArray<List<String>> records = mPackageRegistry.getAllUserPackages();
        RestartTracker tracker = RestartTracker.getInstance(mContext);
        synchronized (mReceivers) {
            for (int i = 0; i < records.size(); ++i) {
                int vuid = records.keyAt(i);
                for (String packageName : records.valueAt(i)) {
                    if (tracker.shouldRestore(vuid, packageName)) {
                        if (lowMemory) {
                            if (PackageFilters.isKeepAlivePackage(packageName)) {
                                registerReceivers(vuid, packageName, true);
                            } else {
                                continue;
                            }
                        } else if (PackageFilters.isKeepAlivePackage(packageName)) {
                            registerReceivers(vuid, packageName, false);
                        } else {
                            registerReceivers(vuid, packageName, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the top task's top activity, parses its class name as a stub vpid, and compares that
     * record's OS pid with pid. The result is false when the top activity is not a stub or the
     * slot is empty.
     */
    public boolean isForegroundPid(int pid) {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);
        if (taskList.size() >= 1) {
            ActivityManager.RunningTaskInfo topTask = taskList.get(0);
            if (null != topTask && null != topTask.topActivity) {
                int vpid = ProxyIntentUtils.parseActivityVpid(topTask.topActivity.getClassName());
                if (vpid >= 0) {
                    synchronized (mUidProcesses) {
                        ProcessRecord processRecord = mPidProcesses.get(vpid);
                        if (null != processRecord && processRecord.pid == pid) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Force-stops every user that has process records, then kills any stub process still running
     * by name: slots 0 to 49 directly, and slots 50 to 99 through the helper when it is installed.
     * Orphan processes are killed last.
     */
    public void killAllProcesses() {
        List<Integer> users = new ArrayList<>();
        synchronized (mUidProcesses) {
            for (int i = 0; i < mUidProcesses.size(); ++i) {
                users.add(mUidProcesses.keyAt(i));
            }
        }
        for (int i = 0; i < users.size(); ++i) {
            stopUser(users.get(i));
        }
        Set<String> x32ToKill = new HashSet<>();
        Set<String> x64ToKill = new HashSet<>();
        Set<Integer> x64ToKillPid = new HashSet<>();
        for (int i = 0; i < 50; ++i) {
            String x32 = ProxyIntentUtils.getStubProcessName(mContext, i);
            if (null != x32) {
                x32ToKill.add(x32);
            }
        }
        if (Constants.helperInstalled) {
            for (int i = 50; i < 100; ++i) {
                String x64 = ProxyIntentUtils.getStubProcessName(mContext, i);
                if (null != x64) {
                    x64ToKill.add(x64);
                }
            }
        }
        List<ActivityManager.RunningAppProcessInfo> processes = mActivityManager.getRunningAppProcesses();
        if (null != processes) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Set.remove returns true only the first time, so each stub name is acted on for
                // the first running process that carries it.
                if (x32ToKill.remove(process.processName)) {
                    Process.killProcess(process.pid);
                } else if (x64ToKill.remove(process.processName)) {
                    x64ToKillPid.add(process.pid);
                }
            }
        }
        if (x64ToKillPid.size() > 0) {
            DAARM64Helper.killProcesses(mContext, x64ToKillPid);
        }
        IOUtils.killOrphans(true);
        if (Constants.helperInstalled) {
            DAARM64Helper.killOrphans(mContext, true);
        }
    }

    public boolean isUserActive(int vuid) {
        return mSettingsHelper.isUserActive(vuid);
    }

    /**
     * Turns the negative result codes from findOrStartProcess into null.
     */
    private ProcessRecord getProcessByVpid(int vpid) {
        return vpid < 0 ? null : mPidProcesses.get(vpid);
    }

    /**
     * The caller must hold mUidProcesses. The key uses the original package name, so an aliased
     * package finds the same record.
     */
    private ProcessRecord findProcess(int vuid, String packageName, String processName) {
        Map<ProcessKey, ProcessRecord> records = mUidProcesses.get(vuid);
        return null == records ? null : records.get(makeProcessKey(vuid, packageName, processName));
    }

    /**
     * Matches by binder identity, because client proxy objects are not equal across calls while
     * their binders are. Only the given user is searched, and the caller must hold mUidProcesses.
     */
    private ProcessRecord findRecordByClient(int vuid, ClientCallback client) {
        if (null == client) {
            return null;
        }
        Map<ProcessKey, ProcessRecord> processes = mUidProcesses.get(vuid);
        if (null != processes) {
            Iterator<ProcessRecord> iterator = processes.values().iterator();
            while (iterator.hasNext()) {
                ProcessRecord record = iterator.next();
                if (record.appThread.asBinder() == client.asBinder()) {
                    return record;
                }
            }
        }
        return null;
    }

    /**
     * True when any process of the user has loaded the package, as host or guest; the caller must
     * hold mUidProcesses.
     */
    private boolean isPackageRunning(int vuid, String packageName) {
        Map<ProcessKey, ProcessRecord> processes = mUidProcesses.get(vuid);
        if (null != processes) {
            Iterator<ProcessRecord> iterator = processes.values().iterator();
            while (iterator.hasNext()) {
                ProcessRecord record = iterator.next();
                if (record.packages.contains(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs under the mUidProcesses lock held by findOrStartProcess. It reserves a vpid, parks a
     * placeholder record with pid 0 in mPendingProcess, and makes at most two start attempts. An
     * attempt succeeds only if the stub starts and attachClient has set the record's appThread.
     * The record is then filed and watched for death; the caller updates mRunningPackages.
     */
    private ProcessRecord startProcessLocked(int vuid, String packageName, String processName, String hint) {
        LBELog.d("createProcessLocked thread id : %d", Thread.currentThread().getId());
        int vpid = allocateVpid(vuid, packageName, processName);
        if (vpid < 0) {
            LBELog.wtf("Failed to peek free pid slot for process %s", processName);
            return null;
        }
        mPendingProcess = new ProcessRecord(0, vuid, vpid);
        mPendingProcess.processName = processName;
        mPendingProcess.initPackage = packageName;
        mPendingProcess.packages.add(packageName);

        boolean success = false;
        long startTime = System.currentTimeMillis();
        LBELog.i("before Starting container vuid=%d vpid=%d processName=%s reason=%s", vuid, vpid, processName, hint);
        for (int i = 0; i < 2; ++i) {
            // Block until child process spawned and connected back
            if (ProxyIntentUtils.startStubProcess(mContext, vpid) && null != mPendingProcess.appThread) {
                if (null != sEventDispatcher) {
                    Map<String, String> parameters = new HashMap<>();
                    parameters.put("pkg", packageName);
                    parameters.put("time", (System.currentTimeMillis() - startTime) + "");
                    sEventDispatcher.onEvent(1, parameters);
                }
                LBELog.i("Started container" +
                                " vuid=%d vpid=%d pid=%d processName=%s reason=%s",
                        vuid, vpid, mPendingProcess.pid, processName, hint);
                success = true;
                break;
            } else {
                // The child could not be started and orphans may be around.
                // Kill the orphans and try once more.
                //
                IOUtils.killOrphans(false);
                if (Constants.helperInstalled) {
                    DAARM64Helper.killOrphans(mContext, false);
                }
                // A failed attempt kills orphans and any stub already running at this vpid before
                // the retry, so the retry does not collide with a half-started process.
                killProcessByVpid(vpid);
            }
        }
        if (!success) {
            LBELog.wtf("Failed to start container vuid=%d vpid=%d processName=%s reason=%s", vuid, vpid, processName, hint);
            mPendingProcess = null;
            return null;
        }
        ProcessRecord result = mPendingProcess;
        mPendingProcess = null;

        Map<ProcessKey, ProcessRecord> processes = mUidProcesses.get(vuid);
        if (null == processes) {
            processes = new HashMap<>();
            mUidProcesses.put(vuid, processes);
        }
        processes.put(makeProcessKey(vuid, packageName, result.processName), result);
        mDeathCallbacks.register(result.appThread, result);
        mPidProcesses.put(result.vpid, result);
        recordProcessActivity(result);
        return result;
    }

    /**
     * Latched slots count as taken, but a latch for this exact vuid and process name returns its
     * vpid right away. Otherwise it returns the lowest slot, from startIndex up to
     * Constants.maxProcesses - 1, that is neither running nor latched, or -1 when none is free.
     * For example, with slots 0, 1 and 3 running and 2 latched for another process, the result is
     * 4.
     */
    private int allocateVpid(int vuid, String packageName, String processName) {
        BitSet occupiedBits = new BitSet(Constants.maxProcesses);
        occupiedBits.clear();
        for (int i = 0; i < mLockedProcesses.size(); ++i) {
            LockedProcess lockedProcess = mLockedProcesses.valueAt(i);
            occupiedBits.set(lockedProcess.vpid);
            if (lockedProcess.uid == vuid && TextUtils.equals(lockedProcess.processName, processName)) {
                // Reuse the vpid latched for this process
                //
                return lockedProcess.vpid;
            }
        }

        int startIndex = 0;
        // 64bit packages take vpids from 50 upwards when the helper is installed
        //
        if (Constants.helperInstalled) {
            DAPackage daPackage = mPackageRegistry.getPackage(vuid, packageName);
            if (null != daPackage && daPackage.is64Bit) {
                startIndex = 50;
            }
        }
        for (int i = startIndex; i < Constants.maxProcesses; ++i) {
            if (mPidProcesses.indexOfKey(i) < 0 && !occupiedBits.get(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Runs from the binder death callback. The record is removed from every table, and packages
     * now running nowhere else are collected. Outside the lock their non-static receivers are
     * unregistered, except for keep-alive packages, so static receivers can still restart them.
     * Those packages are marked stopped and listeners told. Pending broadcasts for the process are
     * finished last.
     */
    private void cleanupProcessRecord(ProcessRecord record) {
        if (null != record) {
            record.markedForKill = true;
            mActivityRouter.refresh();
            if (record.appThread != null) {
                mNotificationService.removeClient(record.appThread.asBinder());
            }
            Set<String> toCleanup = new HashSet<>();
            synchronized (mUidProcesses) {
                mDeathCallbacks.unregister(record.appThread);
                mPidProcesses.remove(record.vpid);
                Map<ProcessKey, ProcessRecord> processes = mUidProcesses.get(record.uid);
                if (null != processes) {
                    processes.remove(makeProcessKey(record.uid, record.initPackage, record.processName));
                    if (processes.size() == 0) {
                        mUidProcesses.remove(record.uid);
                    }
                }
                Set<String> processPackages = mRunningPackages.get(record.uid);
                for (String packageName : record.packages) {
                    // The record was already removed from the user's map, so this checks only the
                    // other live processes.
                    if (!isPackageRunning(record.uid, packageName)) {
                        if (null != processPackages) {
                            processPackages.remove(packageName);
                        }
                        toCleanup.add(packageName);
                    }
                }
                // Connections this process made as a caller are released from every latch, so
                // latched slots free up once nothing holds them.
                if (record.binders.size() > 0) {
                    removeBindersFromLocks(record.binders);
                }
            }
            for (String packageName : toCleanup) {
                synchronized (mReceivers) {
                    if (isReceiverRegistered(record.uid, packageName) && !PackageFilters.isKeepAlivePackage(packageName)) {
                        unregisterReceivers(record.uid, packageName, false);
                    }
                }
                mPackageRegistry.setPackageStopped(record.uid, packageName, true);
                notifyProcessListeners(record.uid, packageName, false);
            }

            // Broadcasts still waiting on the dead process are finished here, matched by uid and
            // process name, and leave mPendingBroadcasts with their timeouts.
            synchronized (mPendingBroadcasts) {
                Iterator<PendingBroadcast> iterator = mPendingBroadcasts.values().iterator();
                while (iterator.hasNext()) {
                    PendingBroadcast pendingBroadcast = iterator.next();
                    if (record.processName.equals(pendingBroadcast.processName) && record.uid == pendingBroadcast.uid) {
                        iterator.remove();
                        mTimeoutHandler.removeMessages(0, pendingBroadcast.resultInfo.token);
                        pendingBroadcast.resultInfo.getPendingResult().finish();
                    }
                }
            }
        }
    }

    /**
     * Counts only full registrations; packages registered static-only are missing from
     * mReceiverPackages.
     */
    private boolean isReceiverRegistered(int vuid, String packageName) {
        Set<String> registeredPackages = mReceiverPackages.get(vuid);
        return null != registeredPackages ? registeredPackages.contains(packageName) : false;
    }

    /**
     * Creates one ReceiverProxy per manifest filter, plus one exact-match proxy on a per-component
     * action. These are grouped under the class name; the name is prefixed with "!" when a filter
     * matches a static action. includeNonStatic == true registers only the "!" receivers; false
     * registers all of them and records the package in mReceiverPackages. Receivers already
     * registered, under either name, are skipped.
     */
    private void registerReceivers(int vuid, String packageName, boolean includeNonStatic) {
        // System packages never get host-side proxies.
        if (mPackageRegistry.isSystemPackage(packageName)) {
            return;
        }
        if (!includeNonStatic) {
            Set<String> packageNameSet = mReceiverPackages.get(vuid);
            if (null == packageNameSet) {
                packageNameSet = new HashSet<>();
                mReceiverPackages.put(vuid, packageNameSet);
            }
            packageNameSet.add(packageName);
        }
        Map<String, Map<String, List<ReceiverProxy>>> packageProxies = mReceivers.get(vuid);
        if (null == packageProxies) {
            packageProxies = new HashMap<>();
            mReceivers.put(vuid, packageProxies);
        }
        Map<String, List<ReceiverProxy>> processProxies = packageProxies.get(packageName);
        if (processProxies == null) {
            processProxies = new HashMap<>();
            packageProxies.put(packageName, processProxies);
        }

        List<DAReceiverInfoCache> receiverCaches = mPackageRegistry.getReceivers(vuid, packageName);
        if (null != receiverCaches) {
            for (DAReceiverInfoCache receiverCache : receiverCaches) {
                // A receiver is stored under its class name, or under "!name" when static.
                if (!processProxies.containsKey(receiverCache.component.getClassName())
                        && !processProxies.containsKey("!" + receiverCache.component.getClassName())) {
                    boolean isStatic = hasStaticActionMatch(receiverCache);
                    if (!isStatic && includeNonStatic) {
                        continue;
                    }
                    String receiverKey = isStatic ? "!" + receiverCache.component.getClassName() : receiverCache.component.getClassName();
                    List<ReceiverProxy> receiverProxies = new ArrayList<>();

                    ReceiverProxy exactMatchProxy = new ReceiverProxy(vuid, receiverCache);
                    // The exact-match action is built from the receiver's package and class, so a
                    // broadcast aimed at one receiver reaches only its proxy. For example, package
                    // "p" and class "p.R" give "_doubleagent_p_p.R_". Passing mTimeoutHandler
                    // makes onReceive run on the broadcast thread.
                    mContext.registerReceiver(exactMatchProxy, new IntentFilter(String.format("_doubleagent_%s_%s_", receiverCache.component.getPackageName(), receiverCache.component.getClassName())), null, mTimeoutHandler);
                    receiverProxies.add(exactMatchProxy);

                    if (null != receiverCache.filters && receiverCache.filters.length > 0) {
                        for (int i = 0; i < receiverCache.filters.length; ++i) {
                            ReceiverProxy receiverProxy = new ReceiverProxy(vuid, receiverCache);
                            receiverProxies.add(receiverProxy);
                            // A filter the registry rewrites for this user replaces the manifest
                            // filter; otherwise the manifest filter is registered as it is.
                            IntentFilter hookFilter = mPackageRegistry.getHookedFilter(vuid, receiverCache.filters[i]);
                            mContext.registerReceiver(receiverProxy, null != hookFilter ? hookFilter : receiverCache.filters[i], null, mTimeoutHandler);
                        }
                    }
                    processProxies.put(receiverKey, receiverProxies);
                }
            }
        }
    }

    /**
     * The package always leaves mReceiverPackages. includeNonStatic == true removes every receiver
     * group; false removes only groups not prefixed with "!", so static receivers survive. Empty
     * maps are pruned upward, and unregister exceptions, such as for a receiver that is not
     * registered, are ignored.
     */
    private void unregisterReceivers(int vuid, String packageName, boolean includeNonStatic) {
        Set<String> packageNameSet = mReceiverPackages.get(vuid);
        if (null != packageNameSet) {
            packageNameSet.remove(packageName);
            if (packageNameSet.size() == 0) {
                mReceiverPackages.remove(vuid);
            }
        }

        Map<String, Map<String, List<ReceiverProxy>>> packageProxies = mReceivers.get(vuid);
        if (null != packageProxies) {
            Map<String, List<ReceiverProxy>> processProxies = packageProxies.get(packageName);
            if (null != processProxies) {
                Iterator<Map.Entry<String, List<ReceiverProxy>>> iterator = processProxies.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, List<ReceiverProxy>> receiverProxies = iterator.next();
                    if (includeNonStatic || !receiverProxies.getKey().startsWith("!")) {
                        for (ReceiverProxy receiverProxy : receiverProxies.getValue()) {
                            try {
                                mContext.unregisterReceiver(receiverProxy);
                            } catch (Exception e) {
                            }
                        }
                        iterator.remove();
                    }
                }
                if (processProxies.size() == 0) {
                    packageProxies.remove(packageName);
                    if (packageProxies.size() == 0) {
                        mReceivers.remove(vuid);
                    }
                }
            }
        }
    }

    // If contains any of the actions for receiving package whitelist filters we will register the
    // receiver during start.
    //
    private boolean hasStaticActionMatch(DAReceiverInfoCache receiverInfo) {
        // True when any filter of the receiver matches any action in
        // PackageFilters.staticReceiverActions; a receiver with no filters is never static.
        boolean allowed = false;
        if (null != receiverInfo.filters && receiverInfo.filters.length > 0) {
            for (int i = 0; i < receiverInfo.filters.length; ++i) {
                for (String action : PackageFilters.staticReceiverActions) {
                    if (receiverInfo.filters[i].matchAction(action)) {
                        allowed = true;
                        break;
                    }
                }
            }
        }
        return allowed;
    }

    /**
     * Listeners run synchronously on the caller's thread while the listener lock is held.
     */
    private void notifyProcessListeners(int vuid, String initPackage, boolean start) {
        synchronized (mProcessListeners) {
            for (ProcessListener listener : mProcessListeners) {
                if (start) {
                    listener.onPackageStarted(vuid, initPackage);
                } else {
                    listener.onPackageStopped(vuid, initPackage);
                }
            }
        }
    }

    /**
     * While a process has active connections, its vpid and process name are latched
     * so a restarted instance gets the same slot.
     */
    private void recordBinderForProcess(IBinder serviceToken, ProcessRecord processRecord) {
        // One latch per vpid collects every service token connected to that process; it stays
        // until removeBinderFromLocks or removeBindersFromLocks empties it.
        LockedProcess lockedProcess = mLockedProcesses.get(processRecord.vpid);
        if (null == lockedProcess) {
            lockedProcess = new LockedProcess(processRecord);
            mLockedProcesses.put(processRecord.vpid, lockedProcess);
        }
        lockedProcess.binders.add(serviceToken);
    }

    /**
     * Removes the token from every latch and drops latches that become empty. --i after removeAt
     * keeps the next entry from being skipped. The callers in this file hold mUidProcesses.
     */
    private void removeBinderFromLocks(IBinder serviceToken) {
        for (int i = 0; i < mLockedProcesses.size(); ++i) {
            LockedProcess lockedProcess = mLockedProcesses.valueAt(i);
            lockedProcess.binders.remove(serviceToken);
            if (lockedProcess.binders.size() == 0) {
                mLockedProcesses.removeAt(i);
                --i;
            }
        }
    }

    /**
     * The collection version of removeBinderFromLocks, used when a dead process releases every
     * connection it made as a caller.
     */
    private void removeBindersFromLocks(Collection<IBinder> serviceTokens) {
        for (int i = 0; i < mLockedProcesses.size(); ++i) {
            LockedProcess lockedProcess = mLockedProcesses.valueAt(i);
            lockedProcess.binders.removeAll(serviceTokens);
            if (lockedProcess.binders.size() == 0) {
                mLockedProcesses.removeAt(i);
                --i;
            }
        }
    }

    /**
     * vuid is not part of the key, because every map of keys already belongs to one user. The
     * package is mapped to its original name so aliases share one process entry.
     */
    private ProcessKey makeProcessKey(int vuid, String packageName, String processName) {
        String mappedPackage = mPackageRegistry.getOriginalPackage(packageName);
        String actualPackage = null != mappedPackage ? mappedPackage : packageName;
        return new ProcessKey(processName, actualPackage);
    }

    /**
     * Finds running processes carrying this vpid's stub name. Slots below 50 are killed directly;
     * higher slots go through the helper.
     */
    private void killProcessByVpid(int vpid) {
        String processName = ProxyIntentUtils.getStubProcessName(mContext, vpid);
        if (null != processName) {
            List<ActivityManager.RunningAppProcessInfo> processes = mActivityManager.getRunningAppProcesses();
            if (null != processes) {
                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    if (TextUtils.equals(processName, process.processName)) {
                        if (vpid < 50) {
                            Process.killProcess(process.pid);
                        } else {
                            DAARM64Helper.killProcessByVpid(mContext, vpid);
                        }
                    }
                }
            }
        }
    }

    /**
     * Helper-side slots, those of 50 or more with the helper installed, target the helper
     * package's notification-remover component; all other slots target the host's own class.
     */
    private Intent getServiceNotificationIntent(int vpid) {
        return Constants.helperInstalled && vpid >= 50 ?
                new Intent().setComponent(new ComponentName(Constants.helperPackage,
                        ServiceNotificationRemover.class.getName())) :
                new Intent(mContext, ServiceNotificationRemover.class);
    }

    /**
     * SIGNATURE_MATCH is returned only when both packages are installed and their signatures
     * match, so a missing helper gives false. Constants.helperUid is set only on a match.
     */
    private boolean checkSignatureMatch(Context hostContext) {
        boolean match = hostContext.getPackageManager().checkSignatures(hostContext.getPackageName(), Constants.helperPackage) == PackageManager.SIGNATURE_MATCH;
        if (match) {
            try {
                PackageManager pm = hostContext.getPackageManager();
                Constants.helperUid = pm.getApplicationInfo(Constants.helperPackage, 0).uid;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return match;
    }

    @Override
    public ResolveInfo resolveHomeActivity() {
        if (null != sEventDispatcher) {
            String homePackage = sEventDispatcher.getHomeAction();
            if (null != homePackage) {
                Intent intent = new Intent(homePackage);
                return new PackageManagerWrapper(mContext).resolveActivity(intent, 0);
            }
        }
        return null;
    }


    /**
     * Always sets the HTTP proxy inside the client. On API 15–20 it also builds an
     * android.net.ProxyProperties by reflection, and on API 21–24 an android.net.ProxyInfo, and
     * sends either as a sticky proxy-change broadcast through sendStickyBroadcastAsUser.
     * Integer.parseInt needs a numeric port, and disableProxy passes "0". Any exception is logged.
     */
    private void applyProxySettings(int vuid, ProcessRecord record, String hostname, String port) {
        try {
            // Apply the proxy inside the client process
            record.appThread.setHttpProxy(hostname, port, null, Uri.EMPTY);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
                Class proxyPropertiesClass = Class.forName("android.net.ProxyProperties");
                Class[] cArgs = {String.class, int.class, String.class};
                Object[] parameters = {hostname, Integer.parseInt(port), null};
                Object proxyProperties = proxyPropertiesClass.getConstructor(cArgs).newInstance(parameters);
                Intent intent = new Intent("android.intent.action.PROXY_CHANGE");
                intent.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);
                intent.putExtra("android.intent.extra.PROXY_INFO", (Parcelable) proxyProperties);
                sendStickyBroadcastAsUser(vuid, intent);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                Class proxyInfoClass = Class.forName("android.net.ProxyInfo");
                Class[] cArgs = {String.class, int.class, String.class};
                Object[] parameters = {hostname, Integer.parseInt(port), null};
                Object proxyInfo = proxyInfoClass.getConstructor(cArgs).newInstance(parameters);
                Intent intent = new Intent("android.intent.action.PROXY_CHANGE");
                intent.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);
                intent.putExtra("android.intent.extra.PROXY_INFO", (Parcelable) proxyInfo);
                sendStickyBroadcastAsUser(vuid, intent);
                android.util.Log.d("AJ_LP", "processfinish");
            }
        } catch (Exception e) {
            android.util.Log.d("AJ_LP", "" + android.util.Log.getStackTraceString(e));
        }
    }


    /**
     * The flag is set before the loop, so later setProcessState calls re-apply the proxy. The
     * fixed host and port go to every non-system process of the user, and the catch also covers a
     * user with no process map.
     */
    public void enableProxy(int vuid) {
        synchronized (mUidProcesses) {
            try {
                mProxyEnabled = true;
                Map<ProcessKey, ProcessRecord> processes = mUidProcesses.get(vuid);
                for (ProcessRecord record : processes.values()) {
                    if (mPackageRegistry.isSystemPackage(record.initPackage)) {
                        continue;
                    }
                    applyProxySettings(vuid, record, "127.0.0.1", "3420");
                }
            } catch (Exception e) {
                android.util.Log.d("AJ_VPN", android.util.Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Clears the flag so setProcessState stops re-applying, then pushes an empty host with port
     * "0" to every non-system process of the user.
     */
    public void disableProxy(int vuid) {
        synchronized (mUidProcesses) {
            try {
                mProxyEnabled = false;
                Map<ProcessKey, ProcessRecord> processes = mUidProcesses.get(vuid);
                for (ProcessRecord record : processes.values()) {
                    if (mPackageRegistry.isSystemPackage(record.initPackage)) {
                        continue;
                    }
                    applyProxySettings(vuid, record, "", "0");
                }
            } catch (Exception e) {
                android.util.Log.d("AJ_VPN", android.util.Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Identifies a process within one user by process name and original package; both must be
     * non-null for equals and hashCode.
     */
    private static class ProcessKey {
        public String processName;
        public String packageName;

        public ProcessKey(String processName, String packageName) {
            this.processName = processName;
            this.packageName = packageName;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ProcessKey that = (ProcessKey) o;
            return processName.equals(that.processName) && packageName.equals(that.packageName);
        }

        @Override
        public int hashCode() {
            return processName.hashCode() * 31 + packageName.hashCode();
        }
    }

    /**
     * RemoteCallbackList calls onCallbackDied with the cookie passed at register time, which is
     * always the ProcessRecord here. Death cleanup therefore starts from the record itself.
     */
    private class ProcessDeathRecipients extends RemoteCallbackList {
        @Override
        public void onCallbackDied(IInterface callback, Object cookie) {
            handleProcessDeath((ClientCallback) callback, cookie);
        }

        public void handleProcessDeath(ClientCallback appThread, Object record) {
            cleanupProcessRecord((ProcessRecord) record);
        }
    }

    /**
     * A copy of a process's vpid, vuid and name, so the slot can be handed back after the process
     * record is gone. It lives while its binders set is not empty.
     */
    private static class LockedProcess {
        public int vpid;
        public int uid;
        public String processName;
        public Set<IBinder> binders;

        public LockedProcess(ProcessRecord process) {
            this.vpid = process.vpid;
            this.uid = process.uid;
            this.processName = process.processName;
            this.binders = new HashSet<>();
        }
    }

    /**
     * uid holds the virtual uid and pid the OS pid, which is 0 until attachClient fills it in.
     * packages lists every package loaded, including guests. intentFilters holds dynamic
     * receivers, and binders holds service tokens this process connected as a caller.
     */
    public static class ProcessRecord {
        public int uid;
        public int pid;
        public int vpid;
        public long lastActiveTime = 0;
        public ClientCallback appThread;
        public Set<String> packages;
        public String initPackage;
        public String processName;
        public Map<IBinder, IntentFilter> intentFilters;
        public Set<IBinder> binders;
        public boolean markedForKill = false;
        public boolean serviceConnected = false;

        public ProcessRecord(int pid, int vuid, int vpid) {
            this.pid = pid;
            this.uid = vuid;
            this.vpid = vpid;
            this.appThread = null;
            this.packages = new HashSet<>();
            this.initPackage = null;
            this.processName = null;
            this.intentFilters = new HashMap<>();
            this.binders = new HashSet<>();
        }

        @Override
        public String toString() {
            return "DAProcessRecord{" +
                    "vuid=" + uid +
                    ", pid=" + pid +
                    ", vpid=" + vpid +
                    ", initPackage='" + initPackage + '\'' +
                    ", processName='" + processName + '\'' +
                    ", marked=" + markedForKill +
                    '}';
        }
    }

    /**
     * Runs checkIdleProcesses on the main thread whenever MSG_IDLE_CHECK comes due.
     */
    private class IdleCheckHandler extends Handler {
        public IdleCheckHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_IDLE_CHECK:
                    checkIdleProcesses();
                    break;
            }
        }
    }

    /**
     * Invokes BinderInternal.joinThreadPool by reflection, which blocks this thread serving binder
     * transactions. Any failure is only logged.
     */
    private static class BinderThread extends Thread {
        public BinderThread(int i) {
            super("DABinder_" + i);
        }

        @Override
        public void run() {
            try {
                BinderInternal.joinThreadPool.invoke();
            } catch (Throwable e) {
                LBELog.w("Unable to start binder thread: %s", Thread.currentThread().getName());
            }
        }
    }

    /**
     * Each instance stands for one manifest receiver of one virtual user. Registered-only and
     * initial sticky broadcasts are dropped. A wrapped broadcast must match this proxy's user,
     * package and component. Blocked actions are dropped, and delivery needs a whitelisted intent,
     * a keep-alive package or a visible package; otherwise the broadcast is dropped without
     * goAsync.
     */
    private class ReceiverProxy extends BroadcastReceiver {
        private int uid;
        private DAReceiverInfoCache receiverInfo;

        private ReceiverProxy(int uid, DAReceiverInfoCache receiverInfo) {
            this.uid = uid;
            this.receiverInfo = receiverInfo;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if ((intent.getFlags() & Intent.FLAG_RECEIVER_REGISTERED_ONLY) != 0 || isInitialStickyBroadcast()) {
                return;
            }
            Intent sourceIntent;
            ProxyIntentUtils.WrappedIntent info = ProxyIntentUtils.unwrapBroadcast(intent);
            if (null != info) {
                if (info.vuid != uid
                        || (null != info.packageName && !info.packageName.equals(receiverInfo.component.getPackageName()))
                        || (null != info.component && !info.component.equals(receiverInfo.component))){
                    return;
                }
                sourceIntent = info.intent;
            } else {
                sourceIntent = intent;
            }
            if (sourceIntent.getAction() != null && ClientUtils.isBlockedAction(sourceIntent.getAction())) {
                return;
            }
            String packageName = receiverInfo.component.getPackageName();
            if (PackageFilters.isWhitelistedIntent(sourceIntent) || PackageFilters.isKeepAlivePackage(packageName) || isPackageVisible(uid, packageName)) {
                // goAsync keeps the broadcast open after onReceive returns; finishReceiver, the
                // timeout, process cleanup or a failed send later finishes it.
                PendingResult result = goAsync();
                PendingResultInfo resultInfo = new PendingResultInfo(result);
                if (!sendBroadcastToProcess(uid, receiverInfo.component, receiverInfo.processName, resultInfo, sourceIntent)) {
                    result.finish();
                }
            }
        }
    }

    /**
     * An in-flight delivery, matched by uid and process name during death cleanup and by token in
     * finishReceiver and the timeout.
     */
    private static class PendingBroadcast {
        public PendingResultInfo resultInfo;
        public int uid;
        public String processName;
        public Intent intent;

        public PendingBroadcast(int uid, String processName, Intent intent, PendingResultInfo resultInfo) {
            this.uid = uid;
            this.processName = processName;
            this.intent = intent;
            this.resultInfo = resultInfo;
        }
    }

    /**
     * Messages use what 0 and the broadcast token as obj. If finishReceiver or cleanup already
     * removed the entry, the message does nothing.
     */
    private class BroadcastTimeoutHandler extends Handler {
        public BroadcastTimeoutHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            PendingBroadcast pendingBroadcast;
            synchronized (mPendingBroadcasts) {
                pendingBroadcast = mPendingBroadcasts.remove(msg.obj);
            }
            if (null != pendingBroadcast) {
                LBELog.w("Broadcast %s for vuid %d %s is about to timeout, cancel it now",
                        pendingBroadcast.intent,
                        pendingBroadcast.uid,
                        pendingBroadcast.processName);
                pendingBroadcast.resultInfo.getPendingResult().finish();
            }
        }
    }

    /**
     * A listener that ignores every event and answers 0, null or false wherever a value is
     * required.
     */
    public static class NoOpEventListener implements ServiceEventListener {
        @Override
        public void onPackageStateChanged(String packageName, boolean foreground) {
        }

        @Override
        public void onEvent(int userId, Map parameters) {
        }

        @Override
        public void onProcessStateChanged(int uid, int pid, String packageName, String action) {
        }

        @Override
        public int getPackageIcon(String targetPackageName) {
            return 0;
        }

        @Override
        public void onProcessAttached(String targetPackageName) {
        }

        @Override
        public void onPackageLaunched(String targetPackageName) {
        }

        @Override
        public void onPackageDead(String targetPackageName) {
        }

        @Override
        public String getDeviceId() {
            return null;
        }

        @Override
        public void onPackageMarkedLaunched(String packageName) {
        }

        @Override
        public boolean isProcessAllowed(int uid, String processName, String packageName) {
            return false;
        }

        @Override
        public void onInstallReferrer(int uid, ComponentName receiverComponent, Intent intent) {
        }

        @Override
        public int getVersion() {
            return 0;
        }

        @Override
        public void onServiceStopped(ComponentName componentName) {
        }

        @Override
        public void onServiceBroughtToFront(ComponentName componentName) {
        }

        @Override
        public void onComponentStarted(ComponentName componentName) {
        }

        @Override
        public void onConnected() {
        }

        @Override
        public void onDisconnected() {
        }

        @Override
        public void onActivityLaunched(ComponentName componentName) {
        }

        @Override
        public String getHomeAction() {
            return null;
        }
    }
}
