/*
 * Carries the engine's activity-manager calls between processes over Binder. A caller turns an
 * IBinder into this interface with DAActivityManagerStub.asInterface. In the serving process that
 * yields the Stub subclass itself and a call is a plain method call; elsewhere it yields a Proxy.
 * The Proxy writes the interface token and the arguments into pooled Parcels and sends them under
 * a fixed transaction code. onTransact checks the token, reads the values back in the same
 * sequence, calls the method, and replies with a no-exception header plus any result. Changing a
 * signature means editing the Proxy method and its onTransact case together.
 */
package com.zenralix.doubleagent.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.PersistableBundle;
import android.os.RemoteException;

import com.zenralix.doubleagent.client.ClientCallback;

import java.util.List;

/**
 * Binder interface of the engine's activity manager, which DAActivityManagerService serves to the
 * plugin processes. Written by hand, like client/IBindServiceProxy: a Stub that unpacks calls and a
 * Proxy that packs them. Arguments and results travel as Parcel values, in declaration order.
 */
public interface DAActivityManager extends IInterface {
    /**
     * Each method declares RemoteException because through a Proxy it becomes a blocking Binder
     * transaction that can fail in transport. On the Stub object in its own process it is an
     * ordinary Java call.
     */
    int findOrStartProcess(int vuid, String packageName, String requestedProcess, boolean create, String hint) throws RemoteException;

    int stopPackage(int vuid, String packageName) throws RemoteException;

    int stopUser(int vuid) throws RemoteException;

    /**
     * A ClientCallback argument crosses as the callback's binder and is rebuilt on the serving
     * side with ClientCallback.ClientInterfaceStub.asInterface, so no callback object is copied.
     * inputIntent, stubInfo and options are Parcelables and arrive as new objects.
     */
    Intent resolveActivityIntent(int vuid, ClientCallback client, IBinder token, Intent inputIntent, ActivityInfo stubInfo, Bundle options, int requestCode) throws RemoteException;

    /**
     * The two arrays use typed-array encoding rather than writeValue, so a null array arrives as
     * null and null elements keep their positions.
     */
    Intent[] resolveActivityIntents(int vuid, ClientCallback client, IBinder token, Intent[] initialIntents, ActivityInfo[] stubInfo, Bundle options) throws RemoteException;

    /**
     * The Stub reads the twelve arguments in declaration order. The int values are boxed by
     * writeValue and unboxed by the Stub, which works because the Proxy never writes null for a
     * primitive.
     */
    void bindService(int vuid, ClientCallback client, IBinder serviceToken, ComponentName service, int callPid, int callUid, String callPackage, String hostPackage, int flags, Intent replacedIntent, int taskId, int replacedFlags) throws RemoteException;

    void stopServiceRecord(int vuid, ClientCallback client, ComponentName serviceComponent) throws RemoteException;

    void bringServiceToFront(int vuid, ClientCallback client, ComponentName serviceComponent) throws RemoteException;

    /**
     * removeBinder and unregisterBinder send the same payload, a single binder, and differ only in
     * transaction code. Swapping their codes would swap their effects without any read failing.
     */
    void removeBinder(IBinder token) throws RemoteException;

    void unregisterBinder(IBinder token) throws RemoteException;

    /**
     * DAParceledListSlice results are read with this interface's class loader, which is how the
     * caller finds that Parcelable type of this package.
     */
    DAParceledListSlice getRecentTasks(int vuid, int flags) throws RemoteException;

    DAParceledListSlice getRunningTasks(int vuid, int count, int flags) throws RemoteException;

    /**
     * callingActivity is sent as a raw IBinder, so the server gets the caller's binder reference
     * rather than any wrapped interface.
     */
    int getTaskForActivity(int vuid, IBinder callingActivity, int checkingUid, boolean multiUser) throws RemoteException;

    DAParceledListSlice getRunningServices(int uid, int maxNum) throws RemoteException;

    DAParceledListSlice getRunningAppProcesses(int vuid) throws RemoteException;

    boolean checkComponentEnabled(int vuid, String processName, ComponentName componentName, int enabled) throws RemoteException;

    /**
     * callback is a plain IBinder, unlike the ClientCallback parameters, so it reaches the server
     * without interface wrapping. The returned DANotificationRecord is rebuilt through the
     * interface's loader.
     */
    DANotificationRecord enqueueNotification(int vuid, String pkg, int id, String tag, Notification notification, ComponentName componentName, IBinder callback) throws RemoteException;

    DANotificationRecord getNotification(int vuid, String packageName, int id, String tag) throws RemoteException;

    void cancelNotification(int vuid, String packageName) throws RemoteException;

    void setServiceForeground(int vuid, ComponentName componentName, boolean foreground) throws RemoteException;

    /**
     * A PendingIntent is Parcelable, and its parcel form carries its sender binder, so both sides
     * refer to the same pending intent.
     */
    PendingIntent getActivityPendingIntent(int vuid, String packageName, int requestCode, String resultWho, PendingIntent request) throws RemoteException;

    IBinder getContentProvider(int vuid, ProviderInfo info) throws RemoteException;

    /**
     * receiverToken is sent as a raw binder here and in unregisterReceiver. Binder keeps one proxy
     * per remote object in a process, so the serving side sees the same IBinder instance in both
     * calls.
     */
    void registerReceiver(int vuid, ClientCallback client, IBinder receiverToken, IntentFilter filter) throws RemoteException;

    void unregisterReceiver(int vuid, ClientCallback client, IBinder receiverToken) throws RemoteException;

    boolean isIntentHandled(int vuid, Intent intent) throws RemoteException;

    void finishReceiver(int vuid, ClientCallback client, PendingResultInfo pendingResultInfo) throws RemoteException;

    /**
     * Carries no vuid. The two booleans travel as boxed Boolean values.
     */
    void broadcastIntent(Intent intent, String receiverPermission, boolean ordered, boolean sticky) throws RemoteException;

    /**
     * extras is written with writeValue and read back as a PersistableBundle. The two Strings and
     * two ints around it are told apart only by position.
     */
    int scheduleJob(int vuid, String packageName, int jobId, String serviceClassName, PersistableBundle extras) throws RemoteException;

    int cancelJob(int vuid, String packageName, int jobId) throws RemoteException;

    void cancelAllJobs(int vuid, String packageName) throws RemoteException;

    /**
     * writeValue sends a List element by element, and readValue builds a new list on the caller's
     * side, finding each JobInfo through the interface's loader.
     */
    List<JobInfo> getPendingJobs(int vuid, String packageName) throws RemoteException;

    void setPackageState(int vuid, String packageName, String processName, int state) throws RemoteException;

    void setProcessState(int vuid, int pid, String processName, String action) throws RemoteException;

    int checkPackageAccess(int vuid, String packageName, String processName, String callerPackageName) throws RemoteException;

    void connectServiceToProcess(int vuid, ClientCallback client, IBinder serviceToken, int vpid, ComponentName componentName) throws RemoteException;

    void disconnectServiceConnection(int vuid, ClientCallback client, IBinder serviceToken) throws RemoteException;

    /**
     * The String[] result crosses as one array value. Because writeValue tags null separately, a
     * null array stays null and an empty array stays empty.
     */
    String[] getPackagesForPid(int pid) throws RemoteException;

    int checkOp(int vuid, String packageName, int op, int packageUid) throws RemoteException;

    /**
     * All four intent-sender calls take the target as a raw IBinder, so one remote target arrives
     * as the same IBinder instance in each of them.
     */
    void registerIntentSender(IBinder target, String packageName, int vuid) throws RemoteException;

    String getPackageForIntentSender(IBinder target) throws RemoteException;

    int getUidForIntentSender(IBinder target) throws RemoteException;

    void unregisterIntentSender(IBinder target) throws RemoteException;

    /**
     * downloadId is the one long argument in this interface. It is boxed to Long by writeValue and
     * unboxed by the Stub.
     */
    void registerDownload(int vuid, long downloadId, String packageName, String listenerId) throws RemoteException;

    /**
     * The long[] is written as one array value, and a null array is sent as a null tag.
     */
    void removeDownloads(long[] downloadIds) throws RemoteException;

    int getPackageIcon(String packageName) throws RemoteException;

    /**
     * Takes no arguments, so its transaction carries only the interface token.
     */
    int getVersion() throws RemoteException;

    void setAppMode(int vuid, String packageName, String processName, int mode) throws RemoteException;

    /**
     * getSettingsValue and putSettingsValue send vuid and userId side by side as two boxed ints.
     * The casts cannot tell them apart, so argument order is the only guard.
     */
    String getSettingsValue(int vuid, int userId, String packageName) throws RemoteException;

    void putSettingsValue(int vuid, int userId, String packageName, String value) throws RemoteException;

    /**
     * vpid is an int that travels boxed, like every vuid and userId in this interface.
     */
    void startNotificationRemover(int vpid) throws RemoteException;

    PendingIntent getNotificationRemoverIntent(int vpid) throws RemoteException;

    void stopApp(int userId, String packageName) throws RemoteException;

    void forceStopPackage(int userId, String packageName) throws RemoteException;

    /**
     * Also takes no arguments. The ResolveInfo result is a Parcelable rebuilt on the caller's
     * side, or null when the server returns null.
     */
    ResolveInfo resolveHomeActivity() throws RemoteException;

    /**
     * Serving side: a concrete subclass supplies the interface methods, and the Binder framework
     * hands incoming calls to onTransact. Incoming calls run on Binder threads, so several callers
     * can be inside these methods at once.
     */
    abstract class DAActivityManagerStub extends Binder implements DAActivityManager {
        /**
         * The interface token. attachInterface registers it, every Proxy call writes it first,
         * every onTransact case enforces it, and INTERFACE_TRANSACTION answers with it, so both
         * processes must use the identical string.
         */
        private static final String DESCRIPTOR = "com.zenralix.doubleagent.service.DAActivityManager";
        /**
         * Transaction codes are positional from FIRST_CALL_TRANSACTION. Stub and Proxy must agree
         * on them, so the order must not change.
         */
        static final int TRANSACTION_FIND_OR_START_PROCESS = IBinder.FIRST_CALL_TRANSACTION + 0;
        /**
         * FIRST_CALL_TRANSACTION is 1, so this code is 2. The table runs from 1 for
         * findOrStartProcess to 54 for resolveHomeActivity.
         */
        static final int TRANSACTION_STOP_PACKAGE = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_STOP_USER = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_RESOLVE_ACTIVITY_INTENT = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_RESOLVE_ACTIVITY_INTENTS = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_BIND_SERVICE = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_STOP_SERVICE_RECORD = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_BRING_SERVICE_TO_FRONT = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_REMOVE_BINDER = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_UNREGISTER_BINDER = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_GET_RECENT_TASKS = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_GET_RUNNING_TASKS = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_GET_TASK_FOR_ACTIVITY = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_GET_RUNNING_SERVICES = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_GET_RUNNING_APP_PROCESSES = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_CHECK_COMPONENT_ENABLED = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_ENQUEUE_NOTIFICATION = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_GET_NOTIFICATION = IBinder.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_CANCEL_NOTIFICATION = IBinder.FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_SET_SERVICE_FOREGROUND = IBinder.FIRST_CALL_TRANSACTION + 19;
        static final int TRANSACTION_GET_ACTIVITY_PENDING_INTENT = IBinder.FIRST_CALL_TRANSACTION + 20;
        static final int TRANSACTION_GET_CONTENT_PROVIDER = IBinder.FIRST_CALL_TRANSACTION + 21;
        static final int TRANSACTION_REGISTER_RECEIVER = IBinder.FIRST_CALL_TRANSACTION + 22;
        static final int TRANSACTION_UNREGISTER_RECEIVER = IBinder.FIRST_CALL_TRANSACTION + 23;
        static final int TRANSACTION_IS_INTENT_HANDLED = IBinder.FIRST_CALL_TRANSACTION + 24;
        static final int TRANSACTION_FINISH_RECEIVER = IBinder.FIRST_CALL_TRANSACTION + 25;
        static final int TRANSACTION_BROADCAST_INTENT = IBinder.FIRST_CALL_TRANSACTION + 26;
        static final int TRANSACTION_SCHEDULE_JOB = IBinder.FIRST_CALL_TRANSACTION + 27;
        static final int TRANSACTION_CANCEL_JOB = IBinder.FIRST_CALL_TRANSACTION + 28;
        static final int TRANSACTION_CANCEL_ALL_JOBS = IBinder.FIRST_CALL_TRANSACTION + 29;
        static final int TRANSACTION_GET_PENDING_JOBS = IBinder.FIRST_CALL_TRANSACTION + 30;
        static final int TRANSACTION_SET_PACKAGE_STATE = IBinder.FIRST_CALL_TRANSACTION + 31;
        static final int TRANSACTION_SET_PROCESS_STATE = IBinder.FIRST_CALL_TRANSACTION + 32;
        static final int TRANSACTION_CHECK_PACKAGE_ACCESS = IBinder.FIRST_CALL_TRANSACTION + 33;
        static final int TRANSACTION_CONNECT_SERVICE_TO_PROCESS = IBinder.FIRST_CALL_TRANSACTION + 34;
        static final int TRANSACTION_DISCONNECT_SERVICE_CONNECTION = IBinder.FIRST_CALL_TRANSACTION + 35;
        static final int TRANSACTION_GET_PACKAGES_FOR_PID = IBinder.FIRST_CALL_TRANSACTION + 36;
        static final int TRANSACTION_CHECK_OP = IBinder.FIRST_CALL_TRANSACTION + 37;
        static final int TRANSACTION_REGISTER_INTENT_SENDER = IBinder.FIRST_CALL_TRANSACTION + 38;
        static final int TRANSACTION_GET_PACKAGE_FOR_INTENT_SENDER = IBinder.FIRST_CALL_TRANSACTION + 39;
        static final int TRANSACTION_GET_UID_FOR_INTENT_SENDER = IBinder.FIRST_CALL_TRANSACTION + 40;
        static final int TRANSACTION_UNREGISTER_INTENT_SENDER = IBinder.FIRST_CALL_TRANSACTION + 41;
        static final int TRANSACTION_REGISTER_DOWNLOAD = IBinder.FIRST_CALL_TRANSACTION + 42;
        static final int TRANSACTION_REMOVE_DOWNLOADS = IBinder.FIRST_CALL_TRANSACTION + 43;
        static final int TRANSACTION_GET_PACKAGE_ICON = IBinder.FIRST_CALL_TRANSACTION + 44;
        static final int TRANSACTION_GET_VERSION = IBinder.FIRST_CALL_TRANSACTION + 45;
        static final int TRANSACTION_SET_APP_MODE = IBinder.FIRST_CALL_TRANSACTION + 46;
        static final int TRANSACTION_GET_SETTINGS_VALUE = IBinder.FIRST_CALL_TRANSACTION + 47;
        static final int TRANSACTION_PUT_SETTINGS_VALUE = IBinder.FIRST_CALL_TRANSACTION + 48;
        static final int TRANSACTION_START_NOTIFICATION_REMOVER = IBinder.FIRST_CALL_TRANSACTION + 49;
        static final int TRANSACTION_GET_NOTIFICATION_REMOVER_INTENT = IBinder.FIRST_CALL_TRANSACTION + 50;
        static final int TRANSACTION_STOP_APP = IBinder.FIRST_CALL_TRANSACTION + 51;
        static final int TRANSACTION_FORCE_STOP_PACKAGE = IBinder.FIRST_CALL_TRANSACTION + 52;
        /**
         * The highest code in use is 1 + 53 = 54. A new call appended after it leaves all earlier
         * codes unchanged, while one inserted in the middle would shift every later code by one.
         */
        static final int TRANSACTION_RESOLVE_HOME_ACTIVITY = IBinder.FIRST_CALL_TRANSACTION + 53;

        /**
         * attachInterface makes queryLocalInterface on this Binder return the object itself, which
         * lets asInterface skip the Proxy for callers in the same process.
         */
        public DAActivityManagerStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object when the binder lives in this process, else a Proxy; null for null.
         */
        public static DAActivityManager asInterface(IBinder binder) {
            // A null binder yields null rather than a Proxy whose first transact would hit a null
            // remote.
            if (null == binder) {
                return null;
            }
            // queryLocalInterface returns non-null only for a local object attached under this
            // same descriptor, so a binder from another process falls through to the Proxy.
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof DAActivityManager) {
                return (DAActivityManager) iin;
            }
            // A new Proxy is made on each call. A Proxy holds nothing but the binder, so two
            // Proxies over one binder behave the same.
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            // The Stub is its own Binder, so asBinder hands this object to the Binder framework
            // when it is sent to another process.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is the framework's descriptor query. It is answered before any
            // token check because that request carries no interface token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Used by every readValue below, so that Parcelable types of this package, such as
            // DAParceledListSlice, DANotificationRecord and PendingResultInfo, can be found and
            // rebuilt.
            ClassLoader loader = DAActivityManager.class.getClassLoader();
            // Each case checks the token, reads the arguments in the order the matching Proxy
            // method wrote them, calls the abstract method and replies. Reading out of order would
            // hand one argument's value to another or fail a cast.
            switch (code) {
                case TRANSACTION_FIND_OR_START_PROCESS: {
                    // enforceInterface throws SecurityException when the token in data does not
                    // match DESCRIPTOR, so a parcel built for another interface never reaches the
                    // method.
                    data.enforceInterface(DESCRIPTOR);
                    // The Proxy writes primitives with writeValue, so they arrive as Integer and
                    // Boolean objects and are unboxed here. Example: findOrStartProcess(0, "p",
                    // "q", true, null) arrives as Integer 0, two Strings, Boolean.TRUE and a null
                    // hint.
                    int result = findOrStartProcess((Integer) data.readValue(loader), (String) data.readValue(loader), (String) data.readValue(loader), (Boolean) data.readValue(loader), (String) data.readValue(loader));
                    // The no-exception header must come before the result, because the Proxy calls
                    // readException before readValue.
                    reply.writeNoException();
                    // The int result is boxed back to an Integer, which the Proxy reads with
                    // readValue and unboxes.
                    reply.writeValue(result);
                    return true;
                }
                case TRANSACTION_STOP_PACKAGE: {
                    data.enforceInterface(DESCRIPTOR);
                    // A null packageName arrives as null, since writeValue tags null apart from
                    // strings.
                    int result = stopPackage((Integer) data.readValue(loader), (String) data.readValue(loader));
                    reply.writeNoException();
                    reply.writeValue(result);
                    return true;
                }
                case TRANSACTION_STOP_USER: {
                    data.enforceInterface(DESCRIPTOR);
                    // A lone int argument: data holds the token and one Integer.
                    int result = stopUser((Integer) data.readValue(loader));
                    reply.writeNoException();
                    reply.writeValue(result);
                    return true;
                }
                case TRANSACTION_RESOLVE_ACTIVITY_INTENT: {
                    data.enforceInterface(DESCRIPTOR);
                    // The second value is the client's callback binder. Wrapping it with
                    // ClientInterfaceStub.asInterface gives the method a ClientCallback over that
                    // binder.
                    Intent result = resolveActivityIntent((Integer) data.readValue(loader), ClientCallback.ClientInterfaceStub.asInterface((IBinder) data.readValue(loader)), (IBinder) data.readValue(loader), (Intent) data.readValue(loader), (ActivityInfo) data.readValue(loader), (Bundle) data.readValue(loader), (Integer) data.readValue(loader));
                    reply.writeNoException();
                    reply.writeValue(result);
                    return true;
                }
                case TRANSACTION_RESOLVE_ACTIVITY_INTENTS: {
                    data.enforceInterface(DESCRIPTOR);
                    // Unlike the other arguments, the Intent and ActivityInfo arrays were written
                    // with writeTypedArray, so they are read with createTypedArray and the
                    // matching CREATOR. Example: [intent, null] is sent as length 2, then marker 1
                    // with the Intent, then marker 0, and comes back as a two-element array whose
                    // second slot is null.
                    Intent[] result = resolveActivityIntents((Integer) data.readValue(loader), ClientCallback.ClientInterfaceStub.asInterface((IBinder) data.readValue(loader)), (IBinder) data.readValue(loader), data.createTypedArray(Intent.CREATOR), data.createTypedArray(ActivityInfo.CREATOR), (Bundle) data.readValue(loader));
                    reply.writeNoException();
                    // The result goes back as a typed array too, with flags 0, and the Proxy reads
                    // it with createTypedArray. A null result array is sent as length -1 and read
                    // as null.
                    reply.writeTypedArray(result, 0);
                    return true;
                }
                case TRANSACTION_BIND_SERVICE: {
                    data.enforceInterface(DESCRIPTOR);
                    // Twelve values, in the order the Proxy writes them. The five ints after the
                    // service component and the leading vuid are unboxed, while replacedIntent may
                    // be null.
                    bindService((Integer) data.readValue(loader), ClientCallback.ClientInterfaceStub.asInterface((IBinder) data.readValue(loader)), (IBinder) data.readValue(loader), (ComponentName) data.readValue(loader), (Integer) data.readValue(loader), (Integer) data.readValue(loader), (String) data.readValue(loader), (String) data.readValue(loader), (Integer) data.readValue(loader), (Intent) data.readValue(loader), (Integer) data.readValue(loader), (Integer) data.readValue(loader));
                    // A void call still gets the no-exception header. The Proxy reads it to learn
                    // that the call completed, or to rethrow a recorded exception.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_STOP_SERVICE_RECORD: {
                    data.enforceInterface(DESCRIPTOR);
                    // stopServiceRecord and bringServiceToFront share this argument shape: vuid,
                    // callback binder, component.
                    stopServiceRecord((Integer) data.readValue(loader), ClientCallback.ClientInterfaceStub.asInterface((IBinder) data.readValue(loader)), (ComponentName) data.readValue(loader));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_BRING_SERVICE_TO_FRONT: {
                    data.enforceInterface(DESCRIPTOR);
                    bringServiceToFront((Integer) data.readValue(loader), ClientCallback.ClientInterfaceStub.asInterface((IBinder) data.readValue(loader)), (ComponentName) data.readValue(loader));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_REMOVE_BINDER: {
                    data.enforceInterface(DESCRIPTOR);
                    // The token is taken as a raw IBinder, with no interface wrapping.
                    removeBinder((IBinder) data.readValue(loader));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_UNREGISTER_BINDER: {
                    data.enforceInterface(DESCRIPTOR);
                    unregisterBinder((IBinder) data.readValue(loader));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_GET_RECENT_TASKS: {
                    data.enforceInterface(DESCRIPTOR);
                    // The DAParceledListSlice result is written with writeValue, so it is tagged
                    // as a Parcelable with its class name and rebuilt by the Proxy through the
                    // interface's loader.
                    DAParceledListSlice result = getRecentTasks((Integer) data.readValue(loader), (Integer) data.readValue(loader));
                    reply.writeNoException();
                    reply.writeValue(result);
                    return true;
                }
                case TRANSACTION_GET_RUNNING_TASKS: {
                    data.enforceInterface(DESCRIPTOR);
                    DAParceledListSlice result = getRunningTasks((Integer) data.readValue(loader), (Integer) data.readValue(loader), (Integer) data.readValue(loader));
                    reply.writeNoException();
                    reply.writeValue(result);
                    return true;
                }
                case TRANSACTION_GET_TASK_FOR_ACTIVITY: {
                    data.enforceInterface(DESCRIPTOR);
                    // multiUser arrives as a Boolean after the IBinder and the checking uid.
                    int result = getTaskForActivity((Integer) data.readValue(loader), (IBinder) data.readValue(loader), (Integer) data.readValue(loader), (Boolean) data.readValue(loader));
                    reply.writeNoException();
                    reply.writeValue(result);
                    return true;
                }
                case TRANSACTION_GET_RUNNING_SERVICES: {
                    data.enforceInterface(DESCRIPTOR);
                    DAParceledListSlice result = getRunningServices((Integer) data.readValue(loader), (Integer) data.readValue(loader));
                    reply.writeNoException();
                    reply.writeValue(result);
                    return true;
                }
                case TRANSACTION_GET_RUNNING_APP_PROCESSES: {
                    data.enforceInterface(DESCRIPTOR);
                    DAParceledListSlice result = getRunningAppProcesses((Integer) data.readValue(loader));
                    reply.writeNoException();
                    reply.writeValue(result);
                    return true;
                }
                case TRANSACTION_CHECK_COMPONENT_ENABLED: {
                    data.enforceInterface(DESCRIPTOR);
                    // The boolean result is boxed for writeValue and unboxed again by the Proxy's
                    // cast to Boolean.
                    boolean result = checkComponentEnabled((Integer) data.readValue(loader), (String) data.readValue(loader), (ComponentName) data.readValue(loader), (Integer) data.readValue(loader));
                    reply.writeNoException();
                    reply.writeValue(result);
                    return true;
                }
                case TRANSACTION_ENQUEUE_NOTIFICATION: {
                    data.enforceInterface(DESCRIPTOR);
                    // Seven values. The last is a plain IBinder, not a ClientCallback, so it
                    // reaches the method unwrapped.
                    DANotificationRecord result = enqueueNotification((Integer) data.readValue(loader), (String) data.readValue(loader), (Integer) data.readValue(loader), (String) data.readValue(loader), (Notification) data.readValue(loader), (ComponentName) data.readValue(loader), (IBinder) data.readValue(loader));
                    reply.writeNoException();
                    reply.writeValue(result);
                    return true;
                }
                case TRANSACTION_GET_NOTIFICATION: {
                    data.enforceInterface(DESCRIPTOR);
                    DANotificationRecord result = getNotification((Integer) data.readValue(loader), (String) data.readValue(loader), (Integer) data.readValue(loader), (String) data.readValue(loader));
                    reply.writeNoException();
                    reply.writeValue(result);
                    return true;
                }
                case TRANSACTION_CANCEL_NOTIFICATION: {
                    data.enforceInterface(DESCRIPTOR);
                    cancelNotification((Integer) data.readValue(loader), (String) data.readValue(loader));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_SET_SERVICE_FOREGROUND: {
                    data.enforceInterface(DESCRIPTOR);
                    // foreground is the third value and is unboxed from Boolean.
                    setServiceForeground((Integer) data.readValue(loader), (ComponentName) data.readValue(loader), (Boolean) data.readValue(loader));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_GET_ACTIVITY_PENDING_INTENT: {
                    data.enforceInterface(DESCRIPTOR);
                    // The PendingIntent argument and result are Parcelables whose parcel form
                    // carries a binder, so both ends address the same pending intent.
                    PendingIntent result = getActivityPendingIntent((Integer) data.readValue(loader), (String) data.readValue(loader), (Integer) data.readValue(loader), (String) data.readValue(loader), (PendingIntent) data.readValue(loader));
                    reply.writeNoException();
                    reply.writeValue(result);
                    return true;
                }
                case TRANSACTION_GET_CONTENT_PROVIDER: {
                    data.enforceInterface(DESCRIPTOR);
                    // The result is a binder. writeValue writes it as a binder reference, so the
                    // Proxy receives a handle to the provider object rather than a copy.
                    IBinder result = getContentProvider((Integer) data.readValue(loader), (ProviderInfo) data.readValue(loader));
                    reply.writeNoException();
                    reply.writeValue(result);
                    return true;
                }
                case TRANSACTION_REGISTER_RECEIVER: {
                    data.enforceInterface(DESCRIPTOR);
                    // The receiver token is passed as a raw IBinder next to the rebuilt
                    // ClientCallback. The IntentFilter is a Parcelable rebuilt on this side.
                    registerReceiver((Integer) data.readValue(loader), ClientCallback.ClientInterfaceStub.asInterface((IBinder) data.readValue(loader)), (IBinder) data.readValue(loader), (IntentFilter) data.readValue(loader));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_UNREGISTER_RECEIVER: {
                    data.enforceInterface(DESCRIPTOR);
                    unregisterReceiver((Integer) data.readValue(loader), ClientCallback.ClientInterfaceStub.asInterface((IBinder) data.readValue(loader)), (IBinder) data.readValue(loader));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_IS_INTENT_HANDLED: {
                    data.enforceInterface(DESCRIPTOR);
                    // The Intent here is a rebuilt object. Only the boolean answer travels back.
                    boolean result = isIntentHandled((Integer) data.readValue(loader), (Intent) data.readValue(loader));
                    reply.writeNoException();
                    reply.writeValue(result);
                    return true;
                }
                case TRANSACTION_FINISH_RECEIVER: {
                    data.enforceInterface(DESCRIPTOR);
                    // PendingResultInfo is a type of this package, found through the interface's
                    // loader.
                    finishReceiver((Integer) data.readValue(loader), ClientCallback.ClientInterfaceStub.asInterface((IBinder) data.readValue(loader)), (PendingResultInfo) data.readValue(loader));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_BROADCAST_INTENT: {
                    data.enforceInterface(DESCRIPTOR);
                    // broadcastIntent is one of the calls without a vuid: the Intent comes first,
                    // then the permission string and two Booleans.
                    broadcastIntent((Intent) data.readValue(loader), (String) data.readValue(loader), (Boolean) data.readValue(loader), (Boolean) data.readValue(loader));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_SCHEDULE_JOB: {
                    data.enforceInterface(DESCRIPTOR);
                    // extras is read back as a PersistableBundle. The other four values are two
                    // boxed ints and two Strings, alternating.
                    int result = scheduleJob((Integer) data.readValue(loader), (String) data.readValue(loader), (Integer) data.readValue(loader), (String) data.readValue(loader), (PersistableBundle) data.readValue(loader));
                    reply.writeNoException();
                    reply.writeValue(result);
                    return true;
                }
                case TRANSACTION_CANCEL_JOB: {
                    data.enforceInterface(DESCRIPTOR);
                    // cancelJob returns an int, so the reply carries the header and one Integer.
                    // cancelAllJobs below returns nothing and writes only the header.
                    int result = cancelJob((Integer) data.readValue(loader), (String) data.readValue(loader), (Integer) data.readValue(loader));
                    reply.writeNoException();
                    reply.writeValue(result);
                    return true;
                }
                case TRANSACTION_CANCEL_ALL_JOBS: {
                    data.enforceInterface(DESCRIPTOR);
                    cancelAllJobs((Integer) data.readValue(loader), (String) data.readValue(loader));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_GET_PENDING_JOBS: {
                    data.enforceInterface(DESCRIPTOR);
                    // The List result is written element by element by writeValue and rebuilt by
                    // the Proxy as a new list.
                    List<JobInfo> result = getPendingJobs((Integer) data.readValue(loader), (String) data.readValue(loader));
                    reply.writeNoException();
                    reply.writeValue(result);
                    return true;
                }
                case TRANSACTION_SET_PACKAGE_STATE: {
                    data.enforceInterface(DESCRIPTOR);
                    setPackageState((Integer) data.readValue(loader), (String) data.readValue(loader), (String) data.readValue(loader), (Integer) data.readValue(loader));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_SET_PROCESS_STATE: {
                    data.enforceInterface(DESCRIPTOR);
                    // vuid and pid come first as two ints, then processName and action as Strings.
                    setProcessState((Integer) data.readValue(loader), (Integer) data.readValue(loader), (String) data.readValue(loader), (String) data.readValue(loader));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_CHECK_PACKAGE_ACCESS: {
                    data.enforceInterface(DESCRIPTOR);
                    // Three Strings follow the vuid: target package, process name and calling
                    // package, in that order. Swapping two of them would pass every cast, since
                    // all three are Strings.
                    int result = checkPackageAccess((Integer) data.readValue(loader), (String) data.readValue(loader), (String) data.readValue(loader), (String) data.readValue(loader));
                    reply.writeNoException();
                    reply.writeValue(result);
                    return true;
                }
                case TRANSACTION_CONNECT_SERVICE_TO_PROCESS: {
                    data.enforceInterface(DESCRIPTOR);
                    // vpid sits between the service token and the component name, and is unboxed
                    // like the vuid.
                    connectServiceToProcess((Integer) data.readValue(loader), ClientCallback.ClientInterfaceStub.asInterface((IBinder) data.readValue(loader)), (IBinder) data.readValue(loader), (Integer) data.readValue(loader), (ComponentName) data.readValue(loader));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_DISCONNECT_SERVICE_CONNECTION: {
                    data.enforceInterface(DESCRIPTOR);
                    disconnectServiceConnection((Integer) data.readValue(loader), ClientCallback.ClientInterfaceStub.asInterface((IBinder) data.readValue(loader)), (IBinder) data.readValue(loader));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_GET_PACKAGES_FOR_PID: {
                    data.enforceInterface(DESCRIPTOR);
                    // The String[] result keeps its null-ness: an empty array and null stay
                    // distinct on the wire.
                    String[] result = getPackagesForPid((Integer) data.readValue(loader));
                    reply.writeNoException();
                    reply.writeValue(result);
                    return true;
                }
                case TRANSACTION_CHECK_OP: {
                    data.enforceInterface(DESCRIPTOR);
                    // op and packageUid are the third and fourth values, both boxed ints.
                    // Reordering them on either side would swap them silently, since both cast to
                    // Integer.
                    int result = checkOp((Integer) data.readValue(loader), (String) data.readValue(loader), (Integer) data.readValue(loader), (Integer) data.readValue(loader));
                    reply.writeNoException();
                    reply.writeValue(result);
                    return true;
                }
                case TRANSACTION_REGISTER_INTENT_SENDER: {
                    data.enforceInterface(DESCRIPTOR);
                    // Here the binder comes first and the vuid last, unlike most calls in this
                    // interface, which open with the vuid.
                    registerIntentSender((IBinder) data.readValue(loader), (String) data.readValue(loader), (Integer) data.readValue(loader));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_GET_PACKAGE_FOR_INTENT_SENDER: {
                    data.enforceInterface(DESCRIPTOR);
                    // Both intent-sender queries take only the binder and write one boxed value
                    // back, a String here and an Integer below.
                    String result = getPackageForIntentSender((IBinder) data.readValue(loader));
                    reply.writeNoException();
                    reply.writeValue(result);
                    return true;
                }
                case TRANSACTION_GET_UID_FOR_INTENT_SENDER: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = getUidForIntentSender((IBinder) data.readValue(loader));
                    reply.writeNoException();
                    reply.writeValue(result);
                    return true;
                }
                case TRANSACTION_UNREGISTER_INTENT_SENDER: {
                    data.enforceInterface(DESCRIPTOR);
                    unregisterIntentSender((IBinder) data.readValue(loader));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_REGISTER_DOWNLOAD: {
                    data.enforceInterface(DESCRIPTOR);
                    // downloadId was boxed to Long by the Proxy and is unboxed here. A cast to
                    // Integer would throw ClassCastException instead.
                    registerDownload((Integer) data.readValue(loader), (Long) data.readValue(loader), (String) data.readValue(loader), (String) data.readValue(loader));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_REMOVE_DOWNLOADS: {
                    data.enforceInterface(DESCRIPTOR);
                    // The long[] arrives as one array value, and null passes through as null.
                    removeDownloads((long[]) data.readValue(loader));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_GET_PACKAGE_ICON: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = getPackageIcon((String) data.readValue(loader));
                    reply.writeNoException();
                    reply.writeValue(result);
                    return true;
                }
                case TRANSACTION_GET_VERSION: {
                    data.enforceInterface(DESCRIPTOR);
                    // getVersion reads no arguments. The token check above is the only read from
                    // data.
                    int result = getVersion();
                    reply.writeNoException();
                    reply.writeValue(result);
                    return true;
                }
                case TRANSACTION_SET_APP_MODE: {
                    data.enforceInterface(DESCRIPTOR);
                    setAppMode((Integer) data.readValue(loader), (String) data.readValue(loader), (String) data.readValue(loader), (Integer) data.readValue(loader));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_GET_SETTINGS_VALUE: {
                    data.enforceInterface(DESCRIPTOR);
                    // vuid and userId are both boxed ints, sent first and second, so swapping them
                    // would pass both casts.
                    String result = getSettingsValue((Integer) data.readValue(loader), (Integer) data.readValue(loader), (String) data.readValue(loader));
                    reply.writeNoException();
                    reply.writeValue(result);
                    return true;
                }
                case TRANSACTION_PUT_SETTINGS_VALUE: {
                    data.enforceInterface(DESCRIPTOR);
                    // putSettingsValue reads the same two ints and the package name, then the
                    // value String, which may be null.
                    putSettingsValue((Integer) data.readValue(loader), (Integer) data.readValue(loader), (String) data.readValue(loader), (String) data.readValue(loader));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_START_NOTIFICATION_REMOVER: {
                    data.enforceInterface(DESCRIPTOR);
                    startNotificationRemover((Integer) data.readValue(loader));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_GET_NOTIFICATION_REMOVER_INTENT: {
                    data.enforceInterface(DESCRIPTOR);
                    // getNotificationRemoverIntent reads the same single int as
                    // startNotificationRemover and returns a PendingIntent or null.
                    PendingIntent result = getNotificationRemoverIntent((Integer) data.readValue(loader));
                    reply.writeNoException();
                    reply.writeValue(result);
                    return true;
                }
                case TRANSACTION_STOP_APP: {
                    data.enforceInterface(DESCRIPTOR);
                    // stopApp and forceStopPackage share the shape userId, packageName, but keep
                    // separate methods and separate codes.
                    stopApp((Integer) data.readValue(loader), (String) data.readValue(loader));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_FORCE_STOP_PACKAGE: {
                    data.enforceInterface(DESCRIPTOR);
                    forceStopPackage((Integer) data.readValue(loader), (String) data.readValue(loader));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_RESOLVE_HOME_ACTIVITY: {
                    data.enforceInterface(DESCRIPTOR);
                    // The ResolveInfo result may be null. writeValue tags null, so the Proxy's
                    // cast then returns null.
                    ResolveInfo result = resolveHomeActivity();
                    reply.writeNoException();
                    reply.writeValue(result);
                    return true;
                }
            }
            // Codes not handled above, including unknown ones, go to Binder's default handling,
            // which returns false for codes it does not recognise.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Caller-side implementation: each method packs its arguments, sends one blocking
         * transaction on remote, and unpacks the reply.
         */
        private static class Proxy implements DAActivityManager {
            /**
             * The serving process's binder, set once by the constructor.
             */
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, so passing a Proxy on to another process forwards the
                // original serving binder.
                return remote;
            }

            @Override
            public int findOrStartProcess(int vuid, String packageName, String requestedProcess, boolean create, String hint) throws RemoteException {
                // Parcels come from a pool and go back in the finally block, even when transact or
                // readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                // readValue needs the loader to rebuild result types. The void methods skip it
                // because they read nothing after the header.
                ClassLoader loader = DAActivityManager.class.getClassLoader();
                try {
                    // The token goes first because the Stub's enforceInterface reads it before any
                    // argument.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeValue(vuid);
                    data.writeValue(packageName);
                    data.writeValue(requestedProcess);
                    // A boolean written with writeValue becomes a Boolean on the Stub side.
                    data.writeValue(create);
                    data.writeValue(hint);
                    // Flags 0 makes this a two-way call: the thread blocks until the Stub has
                    // written its reply.
                    remote.transact(TRANSACTION_FIND_OR_START_PROCESS, data, reply, 0);
                    // readException rethrows on this thread any exception the serving side
                    // recorded in the reply, before the result is read.
                    reply.readException();
                    // readValue yields an Integer, which is unboxed for the int return.
                    return (Integer) reply.readValue(loader);
                } finally {
                    // Both parcels are recycled only after the result has been read, so the
                    // returned value does not depend on the reply parcel.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int stopPackage(int vuid, String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                ClassLoader loader = DAActivityManager.class.getClassLoader();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeValue(vuid);
                    data.writeValue(packageName);
                    // Two values, vuid then packageName, in the order the Stub case reads them.
                    remote.transact(TRANSACTION_STOP_PACKAGE, data, reply, 0);
                    reply.readException();
                    return (Integer) reply.readValue(loader);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int stopUser(int vuid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                ClassLoader loader = DAActivityManager.class.getClassLoader();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeValue(vuid);
                    // A single boxed int goes out and one comes back. The Stub unboxes both.
                    remote.transact(TRANSACTION_STOP_USER, data, reply, 0);
                    reply.readException();
                    return (Integer) reply.readValue(loader);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Intent resolveActivityIntent(int vuid, ClientCallback client, IBinder token, Intent inputIntent, ActivityInfo stubInfo, Bundle options, int requestCode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                ClassLoader loader = DAActivityManager.class.getClassLoader();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeValue(vuid);
                    // The client travels as its binder, or as null when no client is given, so the
                    // Stub gets either a callback binder or a null binder.
                    data.writeValue(null != client ? client.asBinder() : null);
                    data.writeValue(token);
                    data.writeValue(inputIntent);
                    data.writeValue(stubInfo);
                    data.writeValue(options);
                    // requestCode goes last, matching the seventh read in the Stub case.
                    data.writeValue(requestCode);
                    remote.transact(TRANSACTION_RESOLVE_ACTIVITY_INTENT, data, reply, 0);
                    reply.readException();
                    return (Intent) reply.readValue(loader);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Intent[] resolveActivityIntents(int vuid, ClientCallback client, IBinder token, Intent[] initialIntents, ActivityInfo[] stubInfo, Bundle options) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                ClassLoader loader = DAActivityManager.class.getClassLoader();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeValue(vuid);
                    data.writeValue(null != client ? client.asBinder() : null);
                    data.writeValue(token);
                    // writeTypedArray writes the length, then each element behind a presence
                    // marker, so the Stub must read both arrays with createTypedArray in this same
                    // order.
                    data.writeTypedArray(initialIntents, 0);
                    data.writeTypedArray(stubInfo, 0);
                    data.writeValue(options);
                    remote.transact(TRANSACTION_RESOLVE_ACTIVITY_INTENTS, data, reply, 0);
                    reply.readException();
                    // The result is a typed array as well, so a result array of length 0 and a
                    // null result stay distinct.
                    return reply.createTypedArray(Intent.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void bindService(int vuid, ClientCallback client, IBinder serviceToken, ComponentName service, int callPid, int callUid, String callPackage, String hostPackage, int flags, Intent replacedIntent, int taskId, int replacedFlags) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeValue(vuid);
                    // Twelve values follow. Their order here is the contract with the Stub, which
                    // reads them by position.
                    data.writeValue(null != client ? client.asBinder() : null);
                    data.writeValue(serviceToken);
                    data.writeValue(service);
                    data.writeValue(callPid);
                    data.writeValue(callUid);
                    data.writeValue(callPackage);
                    data.writeValue(hostPackage);
                    data.writeValue(flags);
                    // replacedIntent may be null. writeValue tags it, so the Stub's cast yields
                    // null.
                    data.writeValue(replacedIntent);
                    data.writeValue(taskId);
                    data.writeValue(replacedFlags);
                    remote.transact(TRANSACTION_BIND_SERVICE, data, reply, 0);
                    // No result is read: the reply holds only the exception header.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stopServiceRecord(int vuid, ClientCallback client, ComponentName serviceComponent) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeValue(vuid);
                    data.writeValue(null != client ? client.asBinder() : null);
                    data.writeValue(serviceComponent);
                    remote.transact(TRANSACTION_STOP_SERVICE_RECORD, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void bringServiceToFront(int vuid, ClientCallback client, ComponentName serviceComponent) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeValue(vuid);
                    // The client binder is written even when null, which keeps the component in
                    // third position.
                    data.writeValue(null != client ? client.asBinder() : null);
                    data.writeValue(serviceComponent);
                    remote.transact(TRANSACTION_BRING_SERVICE_TO_FRONT, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void removeBinder(IBinder token) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token is sent. removeBinder and unregisterBinder differ just by
                    // transaction code.
                    data.writeValue(token);
                    remote.transact(TRANSACTION_REMOVE_BINDER, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterBinder(IBinder token) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeValue(token);
                    remote.transact(TRANSACTION_UNREGISTER_BINDER, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public DAParceledListSlice getRecentTasks(int vuid, int flags) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                ClassLoader loader = DAActivityManager.class.getClassLoader();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeValue(vuid);
                    data.writeValue(flags);
                    remote.transact(TRANSACTION_GET_RECENT_TASKS, data, reply, 0);
                    reply.readException();
                    // The slice is rebuilt through loader, and a null slice from the server comes
                    // back as null.
                    return (DAParceledListSlice) reply.readValue(loader);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public DAParceledListSlice getRunningTasks(int vuid, int count, int flags) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                ClassLoader loader = DAActivityManager.class.getClassLoader();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeValue(vuid);
                    // count comes before flags. Both are boxed ints, so swapping them here would
                    // still pass the Stub's casts.
                    data.writeValue(count);
                    data.writeValue(flags);
                    remote.transact(TRANSACTION_GET_RUNNING_TASKS, data, reply, 0);
                    reply.readException();
                    return (DAParceledListSlice) reply.readValue(loader);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getTaskForActivity(int vuid, IBinder callingActivity, int checkingUid, boolean multiUser) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                ClassLoader loader = DAActivityManager.class.getClassLoader();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeValue(vuid);
                    // callingActivity is a raw binder, and the Stub casts it back to IBinder
                    // without wrapping.
                    data.writeValue(callingActivity);
                    data.writeValue(checkingUid);
                    // multiUser is boxed to Boolean and unboxed by the Stub.
                    data.writeValue(multiUser);
                    remote.transact(TRANSACTION_GET_TASK_FOR_ACTIVITY, data, reply, 0);
                    reply.readException();
                    return (Integer) reply.readValue(loader);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public DAParceledListSlice getRunningServices(int uid, int maxNum) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                ClassLoader loader = DAActivityManager.class.getClassLoader();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The first value is named uid in this method and vuid elsewhere; both are
                    // sent as plain boxed ints.
                    data.writeValue(uid);
                    data.writeValue(maxNum);
                    remote.transact(TRANSACTION_GET_RUNNING_SERVICES, data, reply, 0);
                    reply.readException();
                    return (DAParceledListSlice) reply.readValue(loader);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public DAParceledListSlice getRunningAppProcesses(int vuid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                ClassLoader loader = DAActivityManager.class.getClassLoader();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeValue(vuid);
                    remote.transact(TRANSACTION_GET_RUNNING_APP_PROCESSES, data, reply, 0);
                    reply.readException();
                    return (DAParceledListSlice) reply.readValue(loader);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean checkComponentEnabled(int vuid, String processName, ComponentName componentName, int enabled) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                ClassLoader loader = DAActivityManager.class.getClassLoader();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeValue(vuid);
                    data.writeValue(processName);
                    data.writeValue(componentName);
                    // enabled is an int, not a boolean, and is sent boxed like the other ints.
                    data.writeValue(enabled);
                    remote.transact(TRANSACTION_CHECK_COMPONENT_ENABLED, data, reply, 0);
                    reply.readException();
                    return (Boolean) reply.readValue(loader);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public DANotificationRecord enqueueNotification(int vuid, String pkg, int id, String tag, Notification notification, ComponentName componentName, IBinder callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                ClassLoader loader = DAActivityManager.class.getClassLoader();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeValue(vuid);
                    data.writeValue(pkg);
                    data.writeValue(id);
                    data.writeValue(tag);
                    data.writeValue(notification);
                    data.writeValue(componentName);
                    // callback is written as a bare IBinder, so the Stub receives a binder
                    // reference, not a rebuilt object.
                    data.writeValue(callback);
                    remote.transact(TRANSACTION_ENQUEUE_NOTIFICATION, data, reply, 0);
                    reply.readException();
                    // DANotificationRecord is a type of this package, rebuilt through loader.
                    return (DANotificationRecord) reply.readValue(loader);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public DANotificationRecord getNotification(int vuid, String packageName, int id, String tag) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                ClassLoader loader = DAActivityManager.class.getClassLoader();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeValue(vuid);
                    data.writeValue(packageName);
                    data.writeValue(id);
                    // A null tag is allowed by the encoding: writeValue tags it as null and the
                    // Stub reads null.
                    data.writeValue(tag);
                    remote.transact(TRANSACTION_GET_NOTIFICATION, data, reply, 0);
                    reply.readException();
                    return (DANotificationRecord) reply.readValue(loader);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void cancelNotification(int vuid, String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeValue(vuid);
                    data.writeValue(packageName);
                    remote.transact(TRANSACTION_CANCEL_NOTIFICATION, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setServiceForeground(int vuid, ComponentName componentName, boolean foreground) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeValue(vuid);
                    data.writeValue(componentName);
                    data.writeValue(foreground);
                    remote.transact(TRANSACTION_SET_SERVICE_FOREGROUND, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public PendingIntent getActivityPendingIntent(int vuid, String packageName, int requestCode, String resultWho, PendingIntent request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                ClassLoader loader = DAActivityManager.class.getClassLoader();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeValue(vuid);
                    data.writeValue(packageName);
                    data.writeValue(requestCode);
                    data.writeValue(resultWho);
                    // request is a PendingIntent. Its parcel form carries the pending intent's
                    // binder, and the result is read back the same way.
                    data.writeValue(request);
                    remote.transact(TRANSACTION_GET_ACTIVITY_PENDING_INTENT, data, reply, 0);
                    reply.readException();
                    return (PendingIntent) reply.readValue(loader);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder getContentProvider(int vuid, ProviderInfo info) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                ClassLoader loader = DAActivityManager.class.getClassLoader();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeValue(vuid);
                    data.writeValue(info);
                    remote.transact(TRANSACTION_GET_CONTENT_PROVIDER, data, reply, 0);
                    reply.readException();
                    // The provider binder comes back as an IBinder the caller can transact on.
                    return (IBinder) reply.readValue(loader);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerReceiver(int vuid, ClientCallback client, IBinder receiverToken, IntentFilter filter) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeValue(vuid);
                    // Client binder second, receiver token third, filter fourth, matching the
                    // Stub's read order.
                    data.writeValue(null != client ? client.asBinder() : null);
                    data.writeValue(receiverToken);
                    data.writeValue(filter);
                    remote.transact(TRANSACTION_REGISTER_RECEIVER, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterReceiver(int vuid, ClientCallback client, IBinder receiverToken) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeValue(vuid);
                    data.writeValue(null != client ? client.asBinder() : null);
                    data.writeValue(receiverToken);
                    remote.transact(TRANSACTION_UNREGISTER_RECEIVER, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isIntentHandled(int vuid, Intent intent) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                ClassLoader loader = DAActivityManager.class.getClassLoader();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeValue(vuid);
                    // The Intent is sent as parcel data, so changes the server makes to its own
                    // object are not seen here; only the boolean answer returns.
                    data.writeValue(intent);
                    remote.transact(TRANSACTION_IS_INTENT_HANDLED, data, reply, 0);
                    reply.readException();
                    return (Boolean) reply.readValue(loader);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void finishReceiver(int vuid, ClientCallback client, PendingResultInfo pendingResultInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeValue(vuid);
                    data.writeValue(null != client ? client.asBinder() : null);
                    // pendingResultInfo is written with writeValue, so the Stub rebuilds it
                    // through the interface's loader.
                    data.writeValue(pendingResultInfo);
                    remote.transact(TRANSACTION_FINISH_RECEIVER, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void broadcastIntent(Intent intent, String receiverPermission, boolean ordered, boolean sticky) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // No vuid is sent; the Intent leads.
                    data.writeValue(intent);
                    data.writeValue(receiverPermission);
                    // ordered and sticky are both boxed Booleans, so their order here must match
                    // the Stub's two Boolean reads.
                    data.writeValue(ordered);
                    data.writeValue(sticky);
                    remote.transact(TRANSACTION_BROADCAST_INTENT, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int scheduleJob(int vuid, String packageName, int jobId, String serviceClassName, PersistableBundle extras) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                ClassLoader loader = DAActivityManager.class.getClassLoader();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeValue(vuid);
                    data.writeValue(packageName);
                    data.writeValue(jobId);
                    data.writeValue(serviceClassName);
                    // extras is written as a PersistableBundle value after the service class name.
                    data.writeValue(extras);
                    remote.transact(TRANSACTION_SCHEDULE_JOB, data, reply, 0);
                    reply.readException();
                    return (Integer) reply.readValue(loader);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int cancelJob(int vuid, String packageName, int jobId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                ClassLoader loader = DAActivityManager.class.getClassLoader();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeValue(vuid);
                    data.writeValue(packageName);
                    data.writeValue(jobId);
                    remote.transact(TRANSACTION_CANCEL_JOB, data, reply, 0);
                    reply.readException();
                    return (Integer) reply.readValue(loader);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void cancelAllJobs(int vuid, String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeValue(vuid);
                    data.writeValue(packageName);
                    remote.transact(TRANSACTION_CANCEL_ALL_JOBS, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<JobInfo> getPendingJobs(int vuid, String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                ClassLoader loader = DAActivityManager.class.getClassLoader();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeValue(vuid);
                    data.writeValue(packageName);
                    remote.transact(TRANSACTION_GET_PENDING_JOBS, data, reply, 0);
                    reply.readException();
                    // readValue returns a new list built element by element. The generic cast is
                    // not checked at run time, so the element types rest on what the server wrote.
                    return (List<JobInfo>) reply.readValue(loader);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setPackageState(int vuid, String packageName, String processName, int state) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeValue(vuid);
                    data.writeValue(packageName);
                    data.writeValue(processName);
                    data.writeValue(state);
                    remote.transact(TRANSACTION_SET_PACKAGE_STATE, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setProcessState(int vuid, int pid, String processName, String action) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeValue(vuid);
                    data.writeValue(pid);
                    data.writeValue(processName);
                    data.writeValue(action);
                    remote.transact(TRANSACTION_SET_PROCESS_STATE, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int checkPackageAccess(int vuid, String packageName, String processName, String callerPackageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                ClassLoader loader = DAActivityManager.class.getClassLoader();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeValue(vuid);
                    data.writeValue(packageName);
                    data.writeValue(processName);
                    // callerPackageName is the third String. The Stub tells the three Strings
                    // apart only by position.
                    data.writeValue(callerPackageName);
                    remote.transact(TRANSACTION_CHECK_PACKAGE_ACCESS, data, reply, 0);
                    reply.readException();
                    return (Integer) reply.readValue(loader);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void connectServiceToProcess(int vuid, ClientCallback client, IBinder serviceToken, int vpid, ComponentName componentName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeValue(vuid);
                    data.writeValue(null != client ? client.asBinder() : null);
                    data.writeValue(serviceToken);
                    // vpid goes between the service token and the component, matching the Stub's
                    // fourth read.
                    data.writeValue(vpid);
                    data.writeValue(componentName);
                    remote.transact(TRANSACTION_CONNECT_SERVICE_TO_PROCESS, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void disconnectServiceConnection(int vuid, ClientCallback client, IBinder serviceToken) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeValue(vuid);
                    data.writeValue(null != client ? client.asBinder() : null);
                    data.writeValue(serviceToken);
                    remote.transact(TRANSACTION_DISCONNECT_SERVICE_CONNECTION, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String[] getPackagesForPid(int pid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                ClassLoader loader = DAActivityManager.class.getClassLoader();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the pid is sent, and the reply is a String[] or null.
                    data.writeValue(pid);
                    remote.transact(TRANSACTION_GET_PACKAGES_FOR_PID, data, reply, 0);
                    reply.readException();
                    return (String[]) reply.readValue(loader);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int checkOp(int vuid, String packageName, int op, int packageUid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                ClassLoader loader = DAActivityManager.class.getClassLoader();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeValue(vuid);
                    data.writeValue(packageName);
                    data.writeValue(op);
                    data.writeValue(packageUid);
                    remote.transact(TRANSACTION_CHECK_OP, data, reply, 0);
                    reply.readException();
                    return (Integer) reply.readValue(loader);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerIntentSender(IBinder target, String packageName, int vuid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeValue(target);
                    data.writeValue(packageName);
                    data.writeValue(vuid);
                    remote.transact(TRANSACTION_REGISTER_INTENT_SENDER, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getPackageForIntentSender(IBinder target) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                ClassLoader loader = DAActivityManager.class.getClassLoader();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeValue(target);
                    remote.transact(TRANSACTION_GET_PACKAGE_FOR_INTENT_SENDER, data, reply, 0);
                    reply.readException();
                    return (String) reply.readValue(loader);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getUidForIntentSender(IBinder target) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                ClassLoader loader = DAActivityManager.class.getClassLoader();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeValue(target);
                    remote.transact(TRANSACTION_GET_UID_FOR_INTENT_SENDER, data, reply, 0);
                    reply.readException();
                    return (Integer) reply.readValue(loader);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterIntentSender(IBinder target) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeValue(target);
                    remote.transact(TRANSACTION_UNREGISTER_INTENT_SENDER, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerDownload(int vuid, long downloadId, String packageName, String listenerId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeValue(vuid);
                    // downloadId is boxed to Long, the only Long argument in this interface.
                    data.writeValue(downloadId);
                    data.writeValue(packageName);
                    data.writeValue(listenerId);
                    remote.transact(TRANSACTION_REGISTER_DOWNLOAD, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void removeDownloads(long[] downloadIds) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The long[] is written as one array value, or as a null tag when downloadIds
                    // is null.
                    data.writeValue(downloadIds);
                    remote.transact(TRANSACTION_REMOVE_DOWNLOADS, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getPackageIcon(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                ClassLoader loader = DAActivityManager.class.getClassLoader();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeValue(packageName);
                    remote.transact(TRANSACTION_GET_PACKAGE_ICON, data, reply, 0);
                    reply.readException();
                    return (Integer) reply.readValue(loader);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                ClassLoader loader = DAActivityManager.class.getClassLoader();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token is sent, so the Stub's one read from data is the token check.
                    remote.transact(TRANSACTION_GET_VERSION, data, reply, 0);
                    reply.readException();
                    return (Integer) reply.readValue(loader);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setAppMode(int vuid, String packageName, String processName, int mode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeValue(vuid);
                    data.writeValue(packageName);
                    data.writeValue(processName);
                    data.writeValue(mode);
                    remote.transact(TRANSACTION_SET_APP_MODE, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getSettingsValue(int vuid, int userId, String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                ClassLoader loader = DAActivityManager.class.getClassLoader();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeValue(vuid);
                    data.writeValue(userId);
                    data.writeValue(packageName);
                    remote.transact(TRANSACTION_GET_SETTINGS_VALUE, data, reply, 0);
                    reply.readException();
                    return (String) reply.readValue(loader);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void putSettingsValue(int vuid, int userId, String packageName, String value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeValue(vuid);
                    data.writeValue(userId);
                    data.writeValue(packageName);
                    // value is a String and may be null; writeValue tags null separately.
                    data.writeValue(value);
                    remote.transact(TRANSACTION_PUT_SETTINGS_VALUE, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void startNotificationRemover(int vpid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeValue(vpid);
                    remote.transact(TRANSACTION_START_NOTIFICATION_REMOVER, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public PendingIntent getNotificationRemoverIntent(int vpid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                ClassLoader loader = DAActivityManager.class.getClassLoader();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeValue(vpid);
                    remote.transact(TRANSACTION_GET_NOTIFICATION_REMOVER_INTENT, data, reply, 0);
                    reply.readException();
                    return (PendingIntent) reply.readValue(loader);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stopApp(int userId, String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeValue(userId);
                    data.writeValue(packageName);
                    remote.transact(TRANSACTION_STOP_APP, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void forceStopPackage(int userId, String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeValue(userId);
                    data.writeValue(packageName);
                    remote.transact(TRANSACTION_FORCE_STOP_PACKAGE, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public ResolveInfo resolveHomeActivity() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                ClassLoader loader = DAActivityManager.class.getClassLoader();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token is sent. The ResolveInfo result, or null, is rebuilt through
                    // loader.
                    remote.transact(TRANSACTION_RESOLVE_HOME_ACTIVITY, data, reply, 0);
                    reply.readException();
                    return (ResolveInfo) reply.readValue(loader);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
