/*
 * The interface is declared together with both ends of its binder protocol. Stub is the receiving
 * end: onTransact checks the interface token, reads the arguments, calls the implementation and
 * writes the reply. Stub.Proxy is the calling end: it writes the token and the arguments,
 * transacts, and reads the result. Both ends must agree on the transaction codes and on the order
 * in which the fields are written and read.
 */
package com.zenralix.doubleagent;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The advertising id interface that plugin apps bind to (Google Play services' descriptor and
 * transaction order), written by hand like client/IBindServiceProxy. AdvertisingIdService answers
 * it with the calling virtual user's id.
 */
public interface IAdvertisingIdService extends IInterface
{
	String getAdvertisingId() throws RemoteException;

	boolean isLimitAdTracking(boolean bDefault) throws RemoteException;

	String getAdvertisingIdForPackage(String packageName) throws RemoteException;

	void setLimitAdTracking(String packageName, boolean limit) throws RemoteException;

	abstract class Stub extends Binder implements IAdvertisingIdService
	{
		private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
		/**
		 * The codes are FIRST_CALL_TRANSACTION plus 0 to 3, so their order must match the order
		 * the remote side uses.
		 */
		static final int GET_ID_CODE = IBinder.FIRST_CALL_TRANSACTION;
		static final int IS_LIMIT_AD_TRACKING_CODE = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int GET_ID_FOR_PACKAGE_CODE = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int SET_LIMIT_AD_TRACKING_CODE = IBinder.FIRST_CALL_TRANSACTION + 3;

		public Stub()
		{
			// Registering the descriptor lets queryLocalInterface give this same object to callers
			// in its own process.
			attachInterface(this, DESCRIPTOR);
		}

		public static IAdvertisingIdService asInterface(IBinder binder)
		{
			if(binder == null)
			{
				return null;
			}
			// Within the same process the Stub itself comes back and no parcels are used;
			// otherwise calls go through a Proxy.
			IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
			if(iin instanceof IAdvertisingIdService)
			{
				return (IAdvertisingIdService)iin;
			}
			return new Proxy(binder);
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			switch(code)
			{
				// This code answers with the descriptor, which is what getInterfaceDescriptor on
				// this binder reads.
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;
				case GET_ID_CODE:
				{
					// This checks the token that Proxy.start() wrote before any argument is read.
					data.enforceInterface(DESCRIPTOR);
					String result = getAdvertisingId();
					reply.writeNoException();
					reply.writeString(result);
					return true;
				}
				case IS_LIMIT_AD_TRACKING_CODE:
				{
					data.enforceInterface(DESCRIPTOR);
					// Booleans travel as an int: 1 is true, and any nonzero value reads back as
					// true.
					boolean result = isLimitAdTracking(data.readInt() != 0);
					reply.writeNoException();
					reply.writeInt(result ? 1 : 0);
					return true;
				}
				case GET_ID_FOR_PACKAGE_CODE:
				{
					data.enforceInterface(DESCRIPTOR);
					String result = getAdvertisingIdForPackage(data.readString());
					reply.writeNoException();
					reply.writeString(result);
					return true;
				}
				case SET_LIMIT_AD_TRACKING_CODE:
				{
					data.enforceInterface(DESCRIPTOR);
					// The package is read before the flag, in the same order that
					// Proxy.setLimitAdTracking writes them.
					String packageName = data.readString();
					setLimitAdTracking(packageName, data.readInt() != 0);
					reply.writeNoException();
					return true;
				}
			}
			// Codes not handled above go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IAdvertisingIdService
		{
			private final IBinder remote;

			Proxy(IBinder remote)
			{
				this.remote = remote;
			}

			@Override
			public IBinder asBinder()
			{
				return remote;
			}

			/**
			 * call always recycles data; on success the caller owns the reply and must recycle it,
			 * and on a failure the reply is recycled before the exception is rethrown.
			 */
			private Parcel call(int code, Parcel data) throws RemoteException
			{
				Parcel reply = Parcel.obtain();
				try
				{
					remote.transact(code, data, reply, 0);
					// Rethrows the remote side's exception, e.g. its SecurityException.
					reply.readException();
				}
				catch(RemoteException | RuntimeException e)
				{
					reply.recycle();
					throw e;
				}
				finally
				{
					data.recycle();
				}
				return reply;
			}

			private static Parcel start()
			{
				Parcel data = Parcel.obtain();
				data.writeInterfaceToken(DESCRIPTOR);
				return data;
			}

			@Override
			public String getAdvertisingId() throws RemoteException
			{
				Parcel reply = call(GET_ID_CODE, start());
				String result = reply.readString();
				reply.recycle();
				return result;
			}

			@Override
			public boolean isLimitAdTracking(boolean bDefault) throws RemoteException
			{
				Parcel data = start();
				data.writeInt(bDefault ? 1 : 0);
				Parcel reply = call(IS_LIMIT_AD_TRACKING_CODE, data);
				boolean result = reply.readInt() != 0;
				reply.recycle();
				return result;
			}

			@Override
			public String getAdvertisingIdForPackage(String packageName) throws RemoteException
			{
				Parcel data = start();
				data.writeString(packageName);
				Parcel reply = call(GET_ID_FOR_PACKAGE_CODE, data);
				String result = reply.readString();
				reply.recycle();
				return result;
			}

			@Override
			public void setLimitAdTracking(String packageName, boolean limit) throws RemoteException
			{
				Parcel data = start();
				data.writeString(packageName);
				data.writeInt(limit ? 1 : 0);
				// A void method's reply holds nothing beyond the exception header, so it is
				// recycled as soon as it is returned.
				call(SET_LIMIT_AD_TRACKING_CODE, data).recycle();
			}
		}
	}
}
