/*
 * Holds a virtual user's id, names, path, type, status and ad settings, and carries them across
 * the binder. The Parcel constructor reads the fields in exactly the order writeToParcel writes
 * them, so a new field must go in at the same place in both.
 */
package com.zenralix.doubleagent.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

/**
 * A virtual user of the engine. Each user has its own advertising id, made when the user is
 * created, and its own limit-ad-tracking setting.
 */
public class DAUser implements Parcelable
{
	public int id;
	public String name;
	public String path;
	public String alias;
	public String type;
	public String status;
	public String advertisingId;
	public boolean limitAdTracking;

	public DAUser(int id, String name)
	{
		this.id = id;
		this.name = name;
		// Each new user gets a fresh random UUID as its advertising id; the Parcel constructor
		// restores the one that was written instead of making a new one.
		this.advertisingId = UUID.randomUUID().toString();
	}

	protected DAUser(Parcel in)
	{
		id = in.readInt();
		name = in.readString();
		path = in.readString();
		alias = in.readString();
		type = in.readString();
		status = in.readString();
		advertisingId = in.readString();
		// The boolean travels as an int: it is written as 1 or 0, and any non-zero value reads
		// back as true.
		limitAdTracking = in.readInt() != 0;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(path);
		dest.writeString(alias);
		dest.writeString(type);
		dest.writeString(status);
		dest.writeString(advertisingId);
		dest.writeInt(limitAdTracking ? 1 : 0);
	}

	public static final Creator<DAUser> CREATOR = new Creator<DAUser>()
	{
		@Override
		public DAUser createFromParcel(Parcel in)
		{
			return new DAUser(in);
		}

		@Override
		public DAUser[] newArray(int size)
		{
			return new DAUser[size];
		}
	};
}
