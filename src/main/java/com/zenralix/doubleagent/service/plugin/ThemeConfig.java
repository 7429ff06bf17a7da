package com.zenralix.doubleagent.service.plugin;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The theme plugin of a client process: the package that carries it and the class to
 * instantiate (it needs a no-argument constructor).
 */
public class ThemeConfig implements Parcelable
{
	public String packageName;
	public String className;

	public ThemeConfig(String packageName, String className)
	{
		this.packageName = packageName;
		this.className = className;
	}

	protected ThemeConfig(Parcel in)
	{
		packageName = in.readString();
		className = in.readString();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(packageName);
		dest.writeString(className);
	}

	public static final Creator<ThemeConfig> CREATOR = new Creator<ThemeConfig>()
	{
		@Override
		public ThemeConfig createFromParcel(Parcel in)
		{
			return new ThemeConfig(in);
		}

		@Override
		public ThemeConfig[] newArray(int size)
		{
			return new ThemeConfig[size];
		}
	};
}
