/*
 * Carries one install's session ID, installer package, result observer, status and package name
 * across Binder as a Parcelable. It can also swap the observer for a relay that passes the result
 * both to the original observer and to the host VirtualPackageManager. The parcel constructor
 * reads fields in exactly the order writeToParcel writes them, so changing one side without the
 * other shifts every later field.
 */
package com.zenralix.doubleagent.service.packageinstaller;

import android.content.Intent;
import android.content.pm.IPackageInstallObserver2;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.zenralix.doubleagent.service.VirtualPackageManager;

public class PackageInstallInfo implements Parcelable {
    public String installerPackage;
    public IPackageInstallObserver2 observer;
    public int sessionId;
    public String statusMessage;
    public int status;
    public String packageName;

    public PackageInstallInfo() {
    }

    public PackageInstallInfo(Parcel in) {
        sessionId = in.readInt();
        installerPackage = in.readString();
        // A flag of 1 means a binder follows, and 0 means the observer was absent, so nothing more
        // is read for it.
        if (in.readInt() == 1) {
            observer = IPackageInstallObserver2.Stub.asInterface(in.readStrongBinder());
        } else {
            observer = null;
        }
        statusMessage = in.readString();
        status = in.readInt();
        packageName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(sessionId);
        dest.writeString(installerPackage);
        // The 0/1 presence flag lets a null observer survive the round trip, and the reading
        // constructor relies on it to decide whether to read a binder.
        if (observer == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeStrongBinder(observer.asBinder());
        }
        dest.writeString(statusMessage);
        dest.writeInt(status);
        dest.writeString(packageName);
    }

    public static final Creator<PackageInstallInfo> CREATOR = new Creator<PackageInstallInfo>() {
        @Override
        public PackageInstallInfo createFromParcel(Parcel in) {
            return new PackageInstallInfo(in);
        }

        @Override
        public PackageInstallInfo[] newArray(int size) {
            return new PackageInstallInfo[size];
        }
    };

    // Wraps the caller's observer so the host also learns the install result. Android 15 has
    // only the IPackageInstallObserver2 form.
    public static void wrapObservers(final PackageInstallInfo info, final VirtualPackageManager callback) {
        // The relay constructor captures the current info.observer as its delegate before this
        // assignment replaces it, so the caller's observer is kept rather than lost. Calling this
        // twice nests one relay inside another.
        info.observer = new ObserverV2Relay(info, callback);
    }

    public static class ObserverV2Relay extends IPackageInstallObserver2.Stub {
        private IPackageInstallObserver2 delegate;
        public PackageInstallInfo info;
        private VirtualPackageManager callback;

        public ObserverV2Relay(PackageInstallInfo info, VirtualPackageManager callback) {
            this.info = info;
            this.delegate = info.observer;
            this.callback = callback;
        }

        @Override
        public void onUserActionRequired(Intent intent) throws RemoteException {
            if (delegate != null) {
                delegate.onUserActionRequired(intent);
            }
        }

        @Override
        public void onPackageInstalled(final String basePackageName, int returnCode, String msg, Bundle extras) throws RemoteException {
            if (delegate != null) {
                // The delegate receives the code converted by StatusCodes.toLegacyReturnCode,
                // while info.status below keeps the unconverted returnCode for the host.
                int legacyReturnCode = StatusCodes.toLegacyReturnCode(returnCode);
                delegate.onPackageInstalled(basePackageName, legacyReturnCode, msg, extras);
            }
            // This runs even when there is no delegate, so the host learns of every result. The
            // info object is the one passed to wrapObservers, updated in place.
            info.packageName = basePackageName;
            info.status = returnCode;
            callback.onInstallFinished(info);
        }
    }
}
