/*
 * Carries the state of an install session across processes as a mutable Parcelable. InstallSession
 * keeps one instance for its fixed fields and, on each query, copies it with the copy constructor
 * and fills in live progress, sealed and active values. The parcel constructor and writeToParcel
 * go through the fields in the same fixed order, with booleans sent as ints.
 */
package com.zenralix.doubleagent.service.packageinstaller;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a plugin may learn about an install session, as PackageInstaller's SessionInfo carries it.
 */
public class DASessionInfo implements Parcelable
{
	public int sessionId;
	public int userId;
	public String installerPackageName;
	public float progress;
	public boolean sealed;
	public boolean active;
	public int mode;
	public long sizeBytes;
	public String appPackageName;
	public Bitmap appIcon;
	public String appLabel;
	public long appIconLastModified;

	public DASessionInfo()
	{
	}

	/**
	 * Makes a shallow copy: appIcon still refers to the same Bitmap, while every other field is a
	 * primitive or an immutable String.
	 */
	public DASessionInfo(DASessionInfo other)
	{
		sessionId = other.sessionId;
		userId = other.userId;
		installerPackageName = other.installerPackageName;
		progress = other.progress;
		sealed = other.sealed;
		active = other.active;
		mode = other.mode;
		sizeBytes = other.sizeBytes;
		appPackageName = other.appPackageName;
		appIcon = other.appIcon;
		appLabel = other.appLabel;
		appIconLastModified = other.appIconLastModified;
	}

	/**
	 * The read order must mirror writeToParcel exactly; adding a field means changing both methods
	 * at the same place in the order.
	 */
	protected DASessionInfo(Parcel in)
	{
		sessionId = in.readInt();
		userId = in.readInt();
		installerPackageName = in.readString();
		progress = in.readFloat();
		// Booleans travel as ints, 1 for true and 0 for false, so any nonzero value reads back as
		// true.
		sealed = in.readInt() != 0;
		active = in.readInt() != 0;
		mode = in.readInt();
		sizeBytes = in.readLong();
		appPackageName = in.readString();
		// appIcon may be null, which writeParcelable and readParcelable carry across as null.
		appIcon = in.readParcelable(Bitmap.class.getClassLoader());
		appLabel = in.readString();
		appIconLastModified = in.readLong();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(sessionId);
		dest.writeInt(userId);
		dest.writeString(installerPackageName);
		dest.writeFloat(progress);
		dest.writeInt(sealed ? 1 : 0);
		dest.writeInt(active ? 1 : 0);
		dest.writeInt(mode);
		dest.writeLong(sizeBytes);
		dest.writeString(appPackageName);
		dest.writeParcelable(appIcon, flags);
		dest.writeString(appLabel);
		dest.writeLong(appIconLastModified);
	}

	public static final Creator<DASessionInfo> CREATOR = new Creator<DASessionInfo>()
	{
		@Override
		public DASessionInfo createFromParcel(Parcel in)
		{
			return new DASessionInfo(in);
		}

		@Override
		public DASessionInfo[] newArray(int size)
		{
			return new DASessionInfo[size];
		}
	};
}
