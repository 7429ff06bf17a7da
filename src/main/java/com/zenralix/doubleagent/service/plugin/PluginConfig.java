package com.zenralix.doubleagent.service.plugin;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A plugin to load into a client process: the package that carries it and the class to
 * instantiate (it needs a no-argument constructor).
 */
public class PluginConfig implements Parcelable
{
	public String packageName;
	public String className;

	public PluginConfig(String packageName, String className)
	{
		this.packageName = packageName;
		this.className = className;
	}

	protected PluginConfig(Parcel in)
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

	public static final Creator<PluginConfig> CREATOR = new Creator<PluginConfig>()
	{
		@Override
		public PluginConfig createFromParcel(Parcel in)
		{
			return new PluginConfig(in);
		}

		@Override
		public PluginConfig[] newArray(int size)
		{
			return new PluginConfig[size];
		}
	};
}
