/*
 * Serves package-install sessions. createSession checks the mode, draws an unused random ID, makes
 * a per-session directory and stores a new InstallSession in the sessions map, and later calls
 * look the session up by ID and forward to it. Calls that change or open a session first require
 * the caller's user ID and package to equal those recorded at creation. Sessions report back
 * through SessionCallbacks, which queue CallbackEvents on CallbackHandler. CallbackHandler runs on
 * the service's single HandlerThread and broadcasts to registered IPackageInstallerCallbacks whose
 * user and package match. Every read or write of the sessions map happens while synchronized on
 * it.
 */
package com.zenralix.doubleagent.service.packageinstaller;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.IPackageInstallObserver2;
import android.content.pm.IPackageInstallerCallback;
import android.content.pm.IPackageInstallerSession;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.SparseArray;

import com.zenralix.doubleagent.client.PackageManagerClient;
import com.zenralix.doubleagent.config.LBELog;
import com.zenralix.doubleagent.service.DAParceledListSlice;
import com.zenralix.doubleagent.service.VirtualConfig;
import com.zenralix.doubleagent.service.VirtualPackageManager;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PackageInstallerService extends PackageInstallerStub {
    private static final String TAG = "PackageInstaller";

    private final Random random;
    private final SparseArray<InstallSession> sessions;
    private final SessionCallbacks sessionCallbacks;
    private final Handler handler;
    private final CallbackHandler callbackHandler;
    private final HandlerThread thread;
    /**
     * This is published through double-checked locking in getInstance, and volatile makes the
     * fully built service visible to threads that skip the lock.
     */
    private static volatile PackageInstallerService instance = null;
    private Context context;
    private VirtualPackageManager host;

    /**
     * Only the first call's context and host are used, and later calls return the existing
     * instance and ignore their arguments. The application context is stored, not the context that
     * was passed in.
     */
    public static PackageInstallerService getInstance(Context context, VirtualPackageManager host) {
        if (instance == null) {
            synchronized (PackageInstallerService.class) {
                if (instance == null) {
                    instance = new PackageInstallerService(context.getApplicationContext(), host);
                }
            }
        }
        return instance;
    }

    private PackageInstallerService(Context context, VirtualPackageManager host) {
        random = new SecureRandom();
        sessions = new SparseArray<>();
        sessionCallbacks = new SessionCallbacks();
        thread = new HandlerThread("PackageInstaller");
        thread.start();
        // The plain handler and callbackHandler share the one HandlerThread looper, so their
        // messages run one at a time on a single thread, in the order they were posted.
        handler = new Handler(thread.getLooper());
        callbackHandler = new CallbackHandler(thread.getLooper());
        this.context = context;
        this.host = host;
    }

    public void register() {
        // This publishes the binder to VirtualConfig, and getInstance alone does not do it.
        VirtualConfig.getInstance().addService("packageinstaller", asBinder());
    }

    @Override
    public int createSession(DASessionParams params, String installerPackage, int userId, String whoCalled) throws RemoteException {
        LBELog.i("PackageInstallerService.createSession mode : %d", params.mode);
        // Only full installs are accepted, and any other mode throws before an ID or directory is
        // created.
        if (params.mode != DASessionParams.MODE_FULL_INSTALL) {
            throw new IllegalArgumentException("Invalid install mode: " + params.mode);
        }
        // This overwrites whatever install flags the caller supplied.
        params.installFlags = 16;

        InstallSession session;
        int sessionId;
        // Allocating the ID and storing the session under one lock keeps two concurrent calls from
        // taking the same ID.
        synchronized (sessions) {
            sessionId = allocateSessionId();
            File sessionFile = prepareSessionDir(sessionId);
            session = new InstallSession(sessionCallbacks, context, thread.getLooper(), sessionId,
                    userId, whoCalled, installerPackage, params, sessionFile, false, false);
            sessions.put(sessionId, session);
        }
        // This is posted after the lock is released. Listeners run later on the handler thread and
        // are matched on userId and the caller's package.
        callbackHandler.postSessionCreated(session.sessionId, userId, whoCalled);
        return sessionId;
    }

    @Override
    public void updateSessionAppIcon(int sessionId, Bitmap icon, int userId, String callerPackage) {
        LBELog.i("PackageInstallerService.updateSessionAppIcon sessionId : %d", sessionId);
        InstallSession session;
        synchronized (sessions) {
            session = sessions.get(sessionId);
            // A missing session and a foreign one throw the same SecurityException, so callers
            // cannot tell an unknown ID from one they may not touch.
            if (session == null || !hasAccess(session, userId, callerPackage)) {
                throw new SecurityException("Caller has no access to session " + sessionId);
            }
            session.sessionInfo.appIcon = icon;
            session.sessionInfo.appIconLastModified = -1L;
            // This runs while the sessions lock is held, but it only queues a message, so
            // listeners are never invoked under the lock.
            sessionCallbacks.notifyBadgingChanged(session);
        }
    }

    @Override
    public void updateSessionAppLabel(int sessionId, String label, int userId, String callerPackage) {
        LBELog.i("PackageInstallerService.updateSessionAppLabel sessionId : %d", sessionId);
        InstallSession session;
        synchronized (sessions) {
            session = sessions.get(sessionId);
            if (session == null || !hasAccess(session, userId, callerPackage)) {
                throw new SecurityException("Caller has no access to session " + sessionId);
            }
            session.sessionInfo.appLabel = label;
            sessionCallbacks.notifyBadgingChanged(session);
        }
    }

    @Override
    public void abandonSession(int sessionId, int userId, String callerPackage) throws RemoteException {
        LBELog.i("PackageInstallerService.abandonSession sessionId : %d", sessionId);
        InstallSession session;
        synchronized (sessions) {
            session = sessions.get(sessionId);
            if (session == null || !hasAccess(session, userId, callerPackage)) {
                throw new SecurityException("Caller has no access to session " + sessionId);
            }
            session.abandon();
        }
    }

    @Override
    public IPackageInstallerSession openSession(int sessionId, int userId, String callerPackage) {
        LBELog.i("PackageInstallerService.openSession sessionId : %d", sessionId);
        InstallSession session;
        synchronized (sessions) {
            session = sessions.get(sessionId);
            if (session == null || !hasAccess(session, userId, callerPackage)) {
                throw new SecurityException("Caller has no access to session " + sessionId);
            }
            session.open();
            // After open() is called, the session object itself is returned as the
            // IPackageInstallerSession.
            return session;
        }
    }

    @Override
    public DASessionInfo getSessionInfo(int sessionId) {
        LBELog.i("PackageInstallerService.getSessionInfo sessionId : %d", sessionId);
        synchronized (sessions) {
            final InstallSession session = sessions.get(sessionId);
            if (session != null) {
                return session.generateInfo();
            }
        }
        return null;
    }

    @Override
    public DAParceledListSlice getAllSessions(int userId) {
        LBELog.i("PackageInstallerService.getAllSessions ");

        final List<DASessionInfo> result = new ArrayList<>();
        synchronized (sessions) {
            for (int i = 0; i < sessions.size(); i++) {
                final InstallSession session = sessions.valueAt(i);
                // Sessions are filtered only by user, so sessions from any installer package for
                // that user are included.
                if (session.userId == userId) {
                    result.add(session.generateInfo());
                }
            }
        }
        return new DAParceledListSlice<>(result);
    }

    @Override
    public DAParceledListSlice getMySessions(int userId, String installerPackageName) {
        LBELog.i("PackageInstallerService.getMySessions ");
        final List<DASessionInfo> result = new ArrayList<>();
        synchronized (sessions) {
            for (int i = 0; i < sessions.size(); i++) {
                final InstallSession session = sessions.valueAt(i);
                // TextUtils.equals treats two nulls as equal, so a null installer name matches
                // sessions created with a null installer package.
                if (TextUtils.equals(session.installerPackage, installerPackageName) && session.userId == userId) {
                    result.add(session.generateInfo());
                }
            }
        }
        return new DAParceledListSlice<>(result);
    }

    @Override
    public void registerCallback(IPackageInstallerCallback callback, int userId, String callerPackage) {
        LBELog.i("PackageInstallerService.registerCallback ");
        callbackHandler.registerCallback(callback, userId, callerPackage);
    }

    @Override
    public void unregisterCallback(IPackageInstallerCallback callback) {
        LBELog.i("PackageInstallerService.unregisterCallback ");
        callbackHandler.unregisterCallback(callback);
    }

    @Override
    @TargetApi(21)
    public void uninstall(String packageName, IntentSender statusReceiver, int userId) {
        boolean success;
        LBELog.i("PackageInstallerService.uninstall %s", packageName);
        // Deletion is tried only for packages the host reports as installed for this user.
        // Otherwise the result is a failure without deletePackage being called.
        if (host.isPackageInstalled(userId, packageName)) {
            success = host.deletePackage(userId, packageName) == VirtualPackageManager.DELETE_SUCCEEDED;
        } else {
            success = false;
        }
        // The status intent is optional. A failure to deliver it is swallowed, so uninstall never
        // reports a delivery error to its caller.
        if (statusReceiver != null) {
            Intent fillIn = new Intent();
            fillIn.putExtra("android.content.pm.extra.PACKAGE_NAME", packageName);
            fillIn.putExtra("android.content.pm.extra.STATUS", StatusCodes.uninstallStatus(success));
            fillIn.putExtra("android.content.pm.extra.STATUS_MESSAGE", StatusCodes.uninstallStatusMessage(success));
            fillIn.putExtra("android.content.pm.extra.LEGACY_STATUS", StatusCodes.uninstallLegacyStatus(success));
            try {
                statusReceiver.sendIntent(context, 0, fillIn, null, null);
            } catch (IntentSender.SendIntentException e) {
            }
        }
    }

    @Override
    public void setPermissionsResult(int sessionId, boolean accepted) {
        LBELog.i("PackageInstallerService.setPermissionsResult sid=%d acc=%b", sessionId, accepted);
        synchronized (sessions) {
            final InstallSession session = sessions.get(sessionId);
            session.setPermissionsResult(accepted);
        }
    }

    private File prepareSessionDir(int sessionId) {
        // The path comes from PackageManagerClient for this session ID. A plain file at that path
        // is deleted first so that mkdirs can create the directory.
        File sessionDir = new File(PackageManagerClient.getInstallSessionPath(true, sessionId));
        if (sessionDir.isFile()) {
            sessionDir.delete();
        }
        if (!sessionDir.exists()) {
            sessionDir.mkdirs();
        }
        return sessionDir;
    }

    private boolean hasAccess(InstallSession session, int userId, String whoCalled) {
        // Access needs both the same user and the same calling package as recorded at creation,
        // and two null packages count as equal.
        return session.userId == userId && TextUtils.equals(whoCalled, session.callerPackage);
    }

    /**
     * Picks a random positive ID that no current install session holds.
     */
    private int allocateSessionId() {
        int n = 0;
        do {
            // nextInt(Integer.MAX_VALUE - 1) yields 0 to 2147483645, and adding 1 shifts this to 1
            // to 2147483646, so an ID is never 0 or negative. Callers hold the sessions lock, so
            // the collision check below sees a stable map.
            final int sessionId = random.nextInt(Integer.MAX_VALUE - 1) + 1;
            if (sessions.get(sessionId) == null) {
                return sessionId;
            }
            // The counter rises once per collision. The throw happens on the 33rd collision, when
            // n is 32, so at most 33 IDs are drawn.
            if (n++ >= 32) {
                throw new IllegalStateException("Failed to allocate session ID");
            }
        } while (true);
    }

    /**
     * Turns install-session results into fill-in intents, each tagged with the session ID, and
     * sends them through the caller's IntentSender. Delivery failures are ignored.
     */
    public static class IntentStatusSender extends InstallStatusListener {
        private final Context context;
        private final IntentSender sender;
        private final int sessionId;

        public IntentStatusSender(final Context context, final IntentSender sender, final int sessionId) {
            this.context = context;
            this.sender = sender;
            this.sessionId = sessionId;
        }

        @Override
        @TargetApi(21)
        public void onUserActionRequired(final Intent ask) {
            final Intent fillIn = new Intent();
            fillIn.putExtra("android.content.pm.extra.SESSION_ID", sessionId);
            // Status -1 goes out together with the intent that needs user action under
            // Intent.EXTRA_INTENT, so the receiver can launch it.
            fillIn.putExtra("android.content.pm.extra.STATUS", -1);
            fillIn.putExtra(Intent.EXTRA_INTENT, ask);
            try {
                sender.sendIntent(context, 0, fillIn, null, null);
            } catch (IntentSender.SendIntentException ignored) {
            }
        }

        @Override
        @TargetApi(21)
        public void onPackageInstalled(final String basePackageName, int returnCode, String msg,
                      Bundle extras) {
            final Intent fillIn = new Intent();
            fillIn.putExtra("android.content.pm.extra.SESSION_ID", sessionId);
            // The returnCode is mapped through StatusCodes for STATUS and STATUS_MESSAGE, while
            // LEGACY_STATUS carries it unchanged.
            fillIn.putExtra("android.content.pm.extra.STATUS", StatusCodes.toPublicStatus(returnCode));
            fillIn.putExtra("android.content.pm.extra.STATUS_MESSAGE",
                    StatusCodes.toStatusMessage(returnCode, msg));
            fillIn.putExtra("android.content.pm.extra.LEGACY_STATUS", returnCode);
            // If the extras name an existing package behind the failure, that name is copied as
            // OTHER_PACKAGE_NAME. A null or empty name is left out.
            if (extras != null) {
                final String existing = extras.getString(
                        "android.content.pm.extra.FAILURE_EXISTING_PACKAGE");
                if (!TextUtils.isEmpty(existing)) {
                    fillIn.putExtra("android.content.pm.extra.OTHER_PACKAGE_NAME", existing);
                }
            }
            try {
                sender.sendIntent(context, 0, fillIn, null, null);
            } catch (IntentSender.SendIntentException ignored) {
            }
        }
    }

    /**
     * This is an inner class so it can reach callbackHandler, handler, sessions and host. Each
     * notify method only queues work for the handler thread and returns.
     */
    class SessionCallbacks {
        public void notifyBadgingChanged(InstallSession session) {
            callbackHandler
                    .postBadgingChanged(session.sessionId, session.userId, session.callerPackage);
        }

        public void notifyActiveChanged(InstallSession session, boolean value) {
            callbackHandler
                    .postActiveChanged(session.sessionId, session.userId, value, session.callerPackage);
        }


        public void notifyProgressChanged(InstallSession session, float progress) {
            callbackHandler.postProgressChanged(session.sessionId, session.userId, progress, session.callerPackage);
        }

        public void notifyFinished(final InstallSession session, boolean success) {
            callbackHandler.postFinished(session.sessionId, session.userId, success, session.callerPackage);
            // Removal is posted after the finished event on the same looper, so listeners hear of
            // the finish before the session leaves the map. The removal also takes the lock on the
            // handler thread, not on the caller's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (sessions) {
                        sessions.remove(session.sessionId);
                    }
                }
            });
        }

        public void notifyCreated(InstallSession session) {
        }

        public void notifyStaged(InstallSession session) {
        }

        /**
         * Each of the three report methods builds a fresh PackageInstallInfo and hands it to a
         * different host entry point. Those are reportSessionStatus with a message,
         * installFromSession with the observer and installer package, and onInstallFinished with a
         * return code.
         */
        public void reportStatus(int sessionId, String basePackageName, String msg) {
            PackageInstallInfo statusInfo = new PackageInstallInfo();
            statusInfo.sessionId = sessionId;
            statusInfo.packageName = basePackageName;
            statusInfo.statusMessage = msg;
            host.reportSessionStatus(statusInfo);
        }

        public void reportStatusWithObserver(int sessionId, String basePackageName, IPackageInstallObserver2 observer, String installerPackage, String msg) {
            PackageInstallInfo pkgInfo = new PackageInstallInfo();
            pkgInfo.sessionId = sessionId;
            pkgInfo.packageName = basePackageName;
            pkgInfo.observer = observer;
            pkgInfo.installerPackage = installerPackage;
            pkgInfo.statusMessage = msg;
            host.installFromSession(pkgInfo);
        }

        public void reportLegacyStatus(int sessionId, String basePackageName, int returnCode, String msg) {
            PackageInstallInfo pkgInfo = new PackageInstallInfo();
            pkgInfo.sessionId = sessionId;
            pkgInfo.packageName = basePackageName;
            pkgInfo.status = returnCode;
            pkgInfo.statusMessage = msg;
            host.onInstallFinished(pkgInfo);
        }
    }

    /**
     * This is the payload of one queued callback message. Its value is null, a Boolean or a Float
     * depending on the message type, and dispatchEvent casts it to match.
     */
    static class CallbackEvent {
        int userId;
        String callerPackage;
        int sessionId;
        Object value;

        public CallbackEvent(int userId, String callerPackage, int sessionId, Object value) {
            this.userId = userId;
            this.callerPackage = callerPackage;
            this.sessionId = sessionId;
            this.value = value;
        }
    }

    private static class CallbackHandler extends Handler {

        private static final int MSG_SESSION_CREATED = 1;
        private static final int MSG_BADGING_CHANGED = 2;
        private static final int MSG_ACTIVE_CHANGED = 3;
        private static final int MSG_PROGRESS_CHANGED = 4;
        private static final int MSG_FINISHED = 5;

        /**
         * Each registered callback is stored with a CallbackCookie holding its user and package,
         * and RemoteCallbackList drops the entries whose process dies.
         */
        private final RemoteCallbackList<IPackageInstallerCallback> callbacks =
                new RemoteCallbackList<>();


        public CallbackHandler(Looper looper) {
            super(looper);
        }


        public void registerCallback(IPackageInstallerCallback callback, int userId, String packageName) {
            callbacks.register(callback, new CallbackCookie(userId, packageName));
        }

        public void unregisterCallback(IPackageInstallerCallback callback) {
            callbacks.unregister(callback);
        }

        @Override
        public void handleMessage(Message msg) {
            CallbackEvent e = (CallbackEvent) msg.obj;
            // beginBroadcast and finishBroadcast must pair. Between them the list is a snapshot,
            // so registrations made during dispatch do not disturb the loop.
            final int n = callbacks.beginBroadcast();
            for (int i = 0; i < n; i++) {
                final IPackageInstallerCallback callback = callbacks.getBroadcastItem(i);
                final CallbackCookie cookie = (CallbackCookie) callbacks.getBroadcastCookie(i);
                // Only callbacks registered for the event's user and caller package receive it. A
                // RemoteException from one callback is ignored so that the rest still get the
                // event.
                if (cookie.matches(e.userId, e.callerPackage)) {
                    try {
                        dispatchEvent(callback, msg.what, e);
                    } catch (RemoteException ignored) {
                    }
                }
            }
            callbacks.finishBroadcast();
        }

        private void dispatchEvent(IPackageInstallerCallback callback, int what,
                                   CallbackEvent event) throws RemoteException {
            final int sessionId = event.sessionId;
            // A what value that matches no case is dropped without any call.
            switch (what) {
                case MSG_SESSION_CREATED:
                    callback.onSessionCreated(sessionId);
                    break;
                case MSG_BADGING_CHANGED:
                    callback.onSessionBadgingChanged(sessionId);
                    break;
                case MSG_ACTIVE_CHANGED:
                    callback.onSessionActiveChanged(sessionId, (Boolean) event.value);
                    break;
                case MSG_PROGRESS_CHANGED:
                    callback.onSessionProgressChanged(sessionId, (Float) event.value);
                    break;
                case MSG_FINISHED:
                    callback.onSessionFinished(sessionId, (Boolean) event.value);
                    break;
            }
        }

        private void postSessionCreated(int sessionId, int userId, String callerPackage) {
            obtainMessage(MSG_SESSION_CREATED, new CallbackEvent(userId, callerPackage, sessionId, null)).sendToTarget();
        }

        private void postBadgingChanged(int sessionId, int userId, String callerPackage) {
            obtainMessage(MSG_BADGING_CHANGED, new CallbackEvent(userId, callerPackage, sessionId, null)).sendToTarget();
        }

        private void postActiveChanged(int sessionId, int userId, boolean active, String callerPackage) {
            obtainMessage(MSG_ACTIVE_CHANGED, new CallbackEvent(userId, callerPackage, sessionId, active)).sendToTarget();
        }

        private void postProgressChanged(int sessionId, int userId, float progress, String callerPackage) {
            obtainMessage(MSG_PROGRESS_CHANGED, new CallbackEvent(userId, callerPackage, sessionId, progress)).sendToTarget();
        }

        public void postFinished(int sessionId, int userId, boolean success, String callerPackage) {
            obtainMessage(MSG_FINISHED, new CallbackEvent(userId, callerPackage, sessionId, success)).sendToTarget();
        }

        class CallbackCookie {
            public CallbackCookie(int userId, String packageName) {
                this.userId = userId;
                this.packageName = packageName;
            }

            public boolean matches(int userId, String packageName) {
                // A callback registered with a null package matches only events whose caller
                // package is also null.
                return this.userId == userId && TextUtils.equals(this.packageName, packageName);
            }

            int userId;
            String packageName;
        }
    }
}
