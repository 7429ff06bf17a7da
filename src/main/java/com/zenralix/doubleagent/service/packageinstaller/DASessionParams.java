/*
 * Holds the install settings that a caller supplies when creating a session, as a mutable
 * Parcelable. InstallSession reads mode, size, package name, icon and label into its session info
 * and returns installFlags from getInstallFlags. Fields are written and read in one fixed order.
 */
package com.zenralix.doubleagent.service.packageinstaller;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The parameters of an install session, as a plugin gives them through PackageInstaller's
 * SessionParams.
 */
public class DASessionParams implements Parcelable
{
	/** PackageInstaller.SessionParams.MODE_FULL_INSTALL, the only mode the engine takes. */
	public static final int MODE_FULL_INSTALL = 1;

	public int mode;
	public int installFlags;
	public int installLocation;
	/**
	 * Starts at -1, matching PackageInstaller.SessionParams, where -1 stands for an unknown size.
	 */
	public long sizeBytes = -1;
	public String appPackageName;
	public Bitmap appIcon;
	public String appLabel;

	/**
	 * Sets only the mode; every other field keeps its default until the caller assigns it.
	 */
	public DASessionParams(int mode)
	{
		this.mode = mode;
	}

	/**
	 * The read order must match writeToParcel field for field.
	 */
	protected DASessionParams(Parcel in)
	{
		mode = in.readInt();
		installFlags = in.readInt();
		installLocation = in.readInt();
		sizeBytes = in.readLong();
		appPackageName = in.readString();
		appIcon = in.readParcelable(Bitmap.class.getClassLoader());
		appLabel = in.readString();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(mode);
		dest.writeInt(installFlags);
		dest.writeInt(installLocation);
		dest.writeLong(sizeBytes);
		dest.writeString(appPackageName);
		dest.writeParcelable(appIcon, flags);
		dest.writeString(appLabel);
	}

	public static final Creator<DASessionParams> CREATOR = new Creator<DASessionParams>()
	{
		@Override
		public DASessionParams createFromParcel(Parcel in)
		{
			return new DASessionParams(in);
		}

		@Override
		public DASessionParams[] newArray(int size)
		{
			return new DASessionParams[size];
		}
	};
}
