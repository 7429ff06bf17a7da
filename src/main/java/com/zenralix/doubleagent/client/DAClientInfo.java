package com.zenralix.doubleagent.client;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a plugin process tells the server when it asks to be set up: its real pid and its
 * ClientCallback binder.
 */
public class DAClientInfo implements Parcelable
{
	public int pid;
	public ClientCallback client;

	public DAClientInfo(int pid, ClientCallback client)
	{
		this.pid = pid;
		this.client = client;
	}

	protected DAClientInfo(Parcel in)
	{
		pid = in.readInt();
		client = ClientCallback.ClientInterfaceStub.asInterface(in.readStrongBinder());
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(pid);
		dest.writeStrongBinder(client != null ? client.asBinder() : null);
	}

	public static final Creator<DAClientInfo> CREATOR = new Creator<DAClientInfo>()
	{
		@Override
		public DAClientInfo createFromParcel(Parcel in)
		{
			return new DAClientInfo(in);
		}

		@Override
		public DAClientInfo[] newArray(int size)
		{
			return new DAClientInfo[size];
		}
	};
}
