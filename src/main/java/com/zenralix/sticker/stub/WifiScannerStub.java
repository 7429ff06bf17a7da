/*
 * Answers the two Binder calls of the system wifi scanner interface and passes each one to an
 * abstract method that a subclass implements. onTransact checks the descriptor, reads the band
 * argument where there is one, and writes a nullable parcelable reply.
 */
package com.zenralix.sticker.stub;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder side of the wifi scanner service as plugin apps call it: the two calls of
 * android.net.wifi.IWifiScanner (getMessenger, getAvailableChannels(band)) under the system's
 * descriptor, so a plugin's WifiScanner can talk to the engine's replacement.
 */
public abstract class WifiScannerStub extends Binder
{
	public static final String DESCRIPTOR = "android.net.wifi.IWifiScanner";
	/**
	 * The codes follow the method order of the system interface: getMessenger is the first call
	 * and getAvailableChannels the second. Reordering them would swap the calls a client makes.
	 */
	static final int TRANSACTION_getMessenger = IBinder.FIRST_CALL_TRANSACTION;
	static final int TRANSACTION_getAvailableChannels = IBinder.FIRST_CALL_TRANSACTION + 1;

	public WifiScannerStub()
	{
		// With a null owner, queryLocalInterface returns null even for this descriptor, so every
		// call, including one from the same process, goes through onTransact.
		attachInterface(null, DESCRIPTOR);
	}

	public abstract Messenger getMessenger();

	public abstract Bundle getAvailableChannels(int band);

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
	{
		switch(code)
		{
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_getMessenger:
			{
				data.enforceInterface(DESCRIPTOR);
				Messenger result = getMessenger();
				reply.writeNoException();
				// The usual nullable-parcelable framing: a 1 followed by the object, or a 0 alone,
				// which the client reads as null.
				if(result != null)
				{
					reply.writeInt(1);
					result.writeToParcel(reply, 0);
				}
				else
				{
					reply.writeInt(0);
				}
				return true;
			}
			case TRANSACTION_getAvailableChannels:
			{
				data.enforceInterface(DESCRIPTOR);
				Bundle result = getAvailableChannels(data.readInt());
				reply.writeNoException();
				if(result != null)
				{
					reply.writeInt(1);
					result.writeToParcel(reply, 0);
				}
				else
				{
					reply.writeInt(0);
				}
				return true;
			}
		}
		// Any other code goes to Binder's default handling.
		return super.onTransact(code, data, reply, flags);
	}
}
