package com.zenralix.doubleagent.service;

import android.content.pm.PackageInfo;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A package installed in the engine: where its code is, its manifest (with components and
 * requested permissions), and how the engine runs it.
 */
public class DAPackage implements Parcelable {
    public String packageName;
    /** The APK the package was installed from. */
    public String sourcePath;
    /** Set for a package whose native code needs the 64 bit helper. */
    public boolean is64Bit;
    /** How notifications are posted: 0 wrapped by the host, 1 unwrapped, others not posted. */
    public int hookMode;
    /** Package name the package was renamed from, or null. */
    public String originalPackage;
    public PackageInfo packageInfo;

    public DAPackage(PackageInfo packageInfo, String sourcePath) {
        this.packageInfo = packageInfo;
        this.packageName = packageInfo.packageName;
        this.sourcePath = sourcePath;
    }

    protected DAPackage(Parcel in) {
        packageName = in.readString();
        sourcePath = in.readString();
        is64Bit = in.readInt() != 0;
        hookMode = in.readInt();
        originalPackage = in.readString();
        packageInfo = in.readParcelable(PackageInfo.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(sourcePath);
        dest.writeInt(is64Bit ? 1 : 0);
        dest.writeInt(hookMode);
        dest.writeString(originalPackage);
        dest.writeParcelable(packageInfo, flags);
    }

    public static final Creator<DAPackage> CREATOR = new Creator<DAPackage>() {
        @Override
        public DAPackage createFromParcel(Parcel in) {
            return new DAPackage(in);
        }

        @Override
        public DAPackage[] newArray(int size) {
            return new DAPackage[size];
        }
    };
}
