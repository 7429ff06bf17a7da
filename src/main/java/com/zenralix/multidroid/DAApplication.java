/*
 * Base Application that bridges two engine callback interfaces to public methods a subclass can
 * override. The constructor registers a ServiceCallbackAdapter with DAActivityManagerService and
 * installs an ApplicationRuntimeListener as the VirtualSettings config provider. Each adapter
 * method forwards to a method on this class whose default does nothing or returns null, false or
 * 0. attachBaseContext initializes VirtualSettings and the process, and onCreate then launches the
 * client, following the order in which Android calls those two methods.
 */
package com.zenralix.multidroid;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Keep;

import com.zenralix.doubleagent.VirtualSettings;
import com.zenralix.doubleagent.service.DAActivityManagerService;

import java.util.Map;

public class DAApplication extends Application
{
    /**
     * The mapping goes by role, not name: getMainSetting returns getDataDirectory, getAltSetting
     * returns getLibraryPath, and the main, alt and extra flags read isDebugMode, isSandboxed and
     * isInstrumented.
     */
    @Keep
    private class ApplicationRuntimeListener extends VirtualSettings.NullHostConfig
    {

        @Override
        public String getMainSetting()
        {
            return DAApplication.this.getDataDirectory();
        }


        @Override
        public String getAltSetting()
        {
            return DAApplication.this.getLibraryPath();
        }


        @Override
        public boolean isMainFlagEnabled()
        {
            return DAApplication.this.isDebugMode();
        }


        @Override
        public boolean isAltFlagEnabled()
        {
            return DAApplication.this.isSandboxed();
        }


        @Override
        public boolean isExtraFlagEnabled()
        {
            return DAApplication.this.isInstrumented();
        }


        @Override
        public int getNotificationTitleRes()
        {
            return DAApplication.this.getNotificationTitleRes();
        }


        @Override
        public int getNotificationIconRes()
        {
            return DAApplication.this.getNotificationIconRes();
        }


        /**
         * All five arguments pass through unchanged; the default createPendingIntent returns null
         * rather than the PendingIntent it was given.
         */
        @Override
        public PendingIntent wrapPendingIntent(int virtualUid, String packageName, int requestCode, String action, PendingIntent pendingIntent)
        {
            return DAApplication.this.createPendingIntent(virtualUid, packageName, requestCode, action, pendingIntent);
        }


        /**
         * The extra, optional and fallback settings come from getAccountName, getAuthority and
         * getSignature, all null by default.
         */
        @Override
        public String getExtraSetting()
        {
            return DAApplication.this.getAccountName();
        }


        @Override
        public String getOptionalSetting()
        {
            return DAApplication.this.getAuthority();
        }


        @Override
        public String getFallbackSetting()
        {
            return DAApplication.this.getSignature();
        }

    }


    /**
     * Several callbacks land on methods with other names: onEvent goes to onConfigUpdated,
     * getVersion to getCurrentUserId, onServiceStopped to onServiceConnected,
     * onServiceBroughtToFront to onServiceDisconnected, onComponentStarted to
     * onReceiverRegistered, and onConnected and onDisconnected to onProcessStart and
     * onProcessStop.
     */
    @Keep
    private class ServiceCallbackAdapter extends DAActivityManagerService.NoOpEventListener
    {

        @Override
        public void onPackageStateChanged(String packageName, boolean foreground)
        {
            DAApplication.this.onPackageStateChanged(packageName, foreground);
        }


        /**
         * The raw Map is handed on as-is, with no copy or type checks.
         */
        @Override
        public void onEvent(int uid, Map patch)
        {
            DAApplication.this.onConfigUpdated(uid, patch);
        }


        @Override
        public void onProcessStateChanged(int uid, int pid, String processName, String action)
        {
            DAApplication.this.onProcessStateChanged(uid, pid, processName, action);
        }


        @Override
        public int getPackageIcon(String packageName)
        {
            return DAApplication.this.queryPackageIcon(packageName);
        }


        @Override
        public void onProcessAttached(String packageName)
        {
            DAApplication.this.onProcessAttached(packageName);
        }


        @Override
        public void onPackageLaunched(String packageName)
        {
            DAApplication.this.onPackageLaunched(packageName);
        }


        @Override
        public void onPackageDead(String packageName)
        {
            DAApplication.this.onPackageDead(packageName);
        }


        @Override
        public String getDeviceId()
        {
            // Maps to queryDeviceId, not to a method of the same name.
            return DAApplication.this.queryDeviceId();
        }


        @Override
        public void onPackageMarkedLaunched(String packageName)
        {
            DAApplication.this.onPackageMarkedLaunched(packageName);
        }


        /**
         * Answered by isPluginAllowed, which returns false unless overridden.
         */
        @Override
        public boolean isProcessAllowed(int uid, String packageName, String permission)
        {
            return DAApplication.this.isPluginAllowed(uid, packageName, permission);
        }


        @Override
        public void onInstallReferrer(int uid, ComponentName cn, Intent intent)
        {
            DAApplication.this.onInstallReferrer(uid, cn, intent);
        }


        @Override
        public int getVersion()
        {
            return DAApplication.this.getCurrentUserId();
        }


        /**
         * A subclass reacts to this event by overriding onServiceConnected.
         */
        @Override
        public void onServiceStopped(ComponentName cn)
        {
            DAApplication.this.onServiceConnected(cn);
        }


        /**
         * A subclass reacts to this event by overriding onServiceDisconnected.
         */
        @Override
        public void onServiceBroughtToFront(ComponentName cn)
        {
            DAApplication.this.onServiceDisconnected(cn);
        }


        @Override
        public void onComponentStarted(ComponentName cn)
        {
            DAApplication.this.onReceiverRegistered(cn);
        }


        @Override
        public void onConnected()
        {
            DAApplication.this.onProcessStart();
        }


        @Override
        public void onDisconnected()
        {
            DAApplication.this.onProcessStop();
        }


        @Override
        public void onActivityLaunched(ComponentName cn)
        {
            DAApplication.this.onActivityLaunched(cn);
        }


        @Override
        public String getHomeAction()
        {
            return DAApplication.this.getHomeAction();
        }

    }


    /**
     * An Application's constructor runs before attachBaseContext, so both listeners are in place
     * before VirtualSettings.initialize is reached.
     */
    public DAApplication()
    {
        DAActivityManagerService.registerEventListener(new ServiceCallbackAdapter());
        VirtualSettings.setConfigProvider(new ApplicationRuntimeListener());
    }

    public void onPackageStateChanged(String packageName, boolean foreground)
    {
    }

    public void onConfigUpdated(int uid, Map patch)
    {
    }

    public void onProcessStateChanged(int uid, int pid, String processName, String action)
    {
    }

    /**
     * Returns 0 (no icon) unless overridden.
     */
    public int queryPackageIcon(String packageName)
    {
        return 0;
    }

    public void onProcessAttached(String packageName)
    {
    }

    public void onPackageLaunched(String packageName)
    {
    }

    public void onPackageDead(String packageName)
    {
    }

    public String queryDeviceId()
    {
        return null;
    }

    public void onPackageMarkedLaunched(String packageName)
    {
    }

    /**
     * With no override every check through isProcessAllowed answers false.
     */
    public boolean isPluginAllowed(int uid, String packageName, String permission)
    {
        return false;
    }

    public void onInstallReferrer(int uid, ComponentName cn, Intent intent)
    {
    }

    /**
     * Feeds the adapter's getVersion; 0 by default.
     */
    public int getCurrentUserId()
    {
        return 0;
    }

    public void onServiceConnected(ComponentName cn)
    {
    }

    public void onServiceDisconnected(ComponentName cn)
    {
    }

    public void onReceiverRegistered(ComponentName cn)
    {
    }

    public void onProcessStart()
    {
    }

    public void onProcessStop()
    {
    }

    public void onActivityLaunched(ComponentName cn)
    {
    }

    public String getHomeAction()
    {
        return null;
    }


    public String getDataDirectory()
    {
        return null;
    }


    public String getLibraryPath()
    {
        return null;
    }


    public boolean isDebugMode()
    {
        return false;
    }


    public boolean isSandboxed()
    {
        return false;
    }


    public boolean isInstrumented()
    {
        return false;
    }


    public int getNotificationTitleRes()
    {
        return 0;
    }


    public int getNotificationIconRes()
    {
        return 0;
    }


    public PendingIntent createPendingIntent(int virtualUid, String packageName, int requestCode, String action, PendingIntent pendingIntent)
    {
        return null;
    }


    public String getAccountName()
    {
        return null;
    }


    public String getAuthority()
    {
        return null;
    }


    public String getSignature()
    {
        return null;
    }

    @Override
    protected void attachBaseContext(Context shellContext)
    {
        // super comes first so the base context is attached before
        // VirtualSettings.initialize(this) can use it; initProcess receives the raw shell context,
        // not this application.
        super.attachBaseContext(shellContext);
        VirtualSettings.initialize(this);
        VirtualSettings.initProcess(shellContext);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Runs after super.onCreate, so the client launches only once the Application is fully
        // created.
        VirtualSettings.launchClient(this);
    }

    /**
     * Static pass-throughs to VirtualSettings, usable without holding an instance.
     */
    public static int getProcessIndex()
    {
        return VirtualSettings.getProcessIndex();
    }

    public static Application getHostApplication() {
        return VirtualSettings.getApplication();
    }

    public static boolean isLowMemoryDevice(Context context)
    {
        return VirtualSettings.isLowMemory(context);
    }

}
