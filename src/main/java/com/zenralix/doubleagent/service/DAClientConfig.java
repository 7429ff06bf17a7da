/*
 * Carries a plugin process's startup settings across a binder call. writeToParcel writes every
 * field in a fixed order, and the Parcel constructor reads them back in exactly that order. The
 * activity manager is the only service sent over the wire, and it goes as a binder. The package,
 * account and sync services are never written; they are filled in only when the unparcelled server
 * is the service object itself.
 */
package com.zenralix.doubleagent.service;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenralix.doubleagent.service.account.AccountService;
import com.zenralix.doubleagent.service.account.SyncService;
import com.zenralix.doubleagent.service.plugin.PluginConfig;
import com.zenralix.doubleagent.service.plugin.ThemeConfig;

/**
 * What a plugin process gets from the service when it attaches (service.attachClient): who it
 * is, which stub hosts it, the services to talk to and its package.
 */
public class DAClientConfig implements Parcelable {
    public int uid;
    public int vpid;
    public int mode;
    public String packageName;
    public String processName;
    public String tag;
    /**
     * Defaults to true for configs built with the no-argument constructor; an unparcelled config
     * takes whatever value the sender wrote.
     */
    public boolean notStandalone = true;
    public String stubPackage;
    public int stubUid;
    public String hostPackage;
    public int packageUid;
    public DAUser user;
    public DAPackage packageData;
    public Bundle clientSettings;
    public Bundle environment;
    public ThemeConfig themeConfig;
    public PluginConfig[] pluginConfigs;
    public DAActivityManager server;
    public VirtualPackageManager packageService;
    public AccountService accountService;
    public SyncService syncService;

    public DAClientConfig() {
    }

    /**
     * The activity manager travels as its binder. The package registry and the account helpers
     * are the service's own objects: a config unparcelled in the service's process finds them
     * again there, elsewhere they stay null.
     */
    protected DAClientConfig(Parcel in) {
        // One loader serves the nested parcelables and both bundles, so DAUser, DAPackage and
        // ThemeConfig can be found by class name when read back.
        ClassLoader loader = DAClientConfig.class.getClassLoader();
        uid = in.readInt();
        vpid = in.readInt();
        mode = in.readInt();
        packageName = in.readString();
        processName = in.readString();
        tag = in.readString();
        // The flag travels as an int (1 or 0, see writeToParcel), so any nonzero value reads as
        // true.
        notStandalone = in.readInt() != 0;
        stubPackage = in.readString();
        stubUid = in.readInt();
        hostPackage = in.readString();
        packageUid = in.readInt();
        user = in.readParcelable(loader);
        packageData = in.readParcelable(loader);
        clientSettings = in.readBundle(loader);
        environment = in.readBundle(loader);
        themeConfig = in.readParcelable(loader);
        // Pairs with writeTypedArray; each element is rebuilt through PluginConfig's own creator.
        pluginConfigs = in.createTypedArray(PluginConfig.CREATOR);
        server = DAActivityManager.DAActivityManagerStub.asInterface(in.readStrongBinder());
        // packageService, accountService and syncService have no entry in the parcel, so this is
        // the only place they get a value when read back.
        if (server instanceof DAActivityManagerService) {
            DAActivityManagerService service = (DAActivityManagerService) server;
            packageService = service.getPackageRegistry();
            accountService = service.getAccountHelper();
            syncService = service.getAccountSyncHelper();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes must mirror the constructor's reads exactly; a new field goes
        // in at the same position in both, or every later read is shifted.
        dest.writeInt(uid);
        dest.writeInt(vpid);
        dest.writeInt(mode);
        dest.writeString(packageName);
        dest.writeString(processName);
        dest.writeString(tag);
        dest.writeInt(notStandalone ? 1 : 0);
        dest.writeString(stubPackage);
        dest.writeInt(stubUid);
        dest.writeString(hostPackage);
        dest.writeInt(packageUid);
        dest.writeParcelable(user, flags);
        dest.writeParcelable(packageData, flags);
        dest.writeBundle(clientSettings);
        dest.writeBundle(environment);
        dest.writeParcelable(themeConfig, flags);
        dest.writeTypedArray(pluginConfigs, flags);
        // A null server is written as a null binder, so the reader gets a null binder in its
        // place.
        dest.writeStrongBinder(null != server ? server.asBinder() : null);
    }

    /**
     * Parcel uses this to rebuild configs; createFromParcel delegates to the protected
     * constructor.
     */
    public static final Creator<DAClientConfig> CREATOR = new Creator<DAClientConfig>() {
        @Override
        public DAClientConfig createFromParcel(Parcel in) {
            return new DAClientConfig(in);
        }

        @Override
        public DAClientConfig[] newArray(int size) {
            return new DAClientConfig[size];
        }
    };
}
