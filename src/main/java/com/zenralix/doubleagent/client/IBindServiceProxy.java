/*
 * Declares a two-call binder interface that returns a bound service's ComponentName and its
 * service IBinder. Stub runs in the serving process and dispatches transaction codes to the
 * subclass's methods. Proxy runs in the calling process and marshals the same calls. asInterface
 * chooses between the two.
 */
package com.zenralix.doubleagent.client;

import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IBindServiceProxy extends IInterface
{
	public ComponentName getComponent() throws RemoteException;

	public IBinder getServiceBinder() throws RemoteException;

	public abstract static class Stub extends Binder implements IBindServiceProxy
	{
		private static final String DESCRIPTOR = "com.zenralix.doubleagent.client.IBindServiceProxy";
		/**
		 * Both Stub and Proxy use these codes, so they must stay in step on both sides of the
		 * binder.
		 */
		static final int GET_COMPONENT_CODE = IBinder.FIRST_CALL_TRANSACTION;
		static final int GET_BINDER_CODE = IBinder.FIRST_CALL_TRANSACTION + 1;

		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder, the local object when the binder lives in this process,
		 * and otherwise a Proxy that transacts remotely.
		 */
		public static IBindServiceProxy asInterface(IBinder binder)
		{
			IBindServiceProxy in = null;
			if(binder == null)
			{
				in = null;
			}
			else
			{
				IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
				if(iin != null && iin instanceof IBindServiceProxy)
				{
					in = (IBindServiceProxy)iin;
				}
				else
				{
					in = new Proxy(binder);
				}
			}
			return in;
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
				case INTERFACE_TRANSACTION:
					// INTERFACE_TRANSACTION answers with the descriptor that Proxy writes as its
					// interface token.
					reply.writeString(DESCRIPTOR);
					return true;
				case GET_COMPONENT_CODE:
					data.enforceInterface(DESCRIPTOR);
					ComponentName component = getComponent();
					reply.writeNoException();
					// A leading int, 1 or 0, tells the reader whether a ComponentName follows;
					// Proxy.getComponent reads the same flag.
					if(component != null)
					{
						reply.writeInt(1);
						component.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
					}
					else
					{
						reply.writeInt(0);
					}
					return true;
				case GET_BINDER_CODE:
					data.enforceInterface(DESCRIPTOR);
					IBinder binder = getServiceBinder();
					reply.writeNoException();
					reply.writeStrongBinder(binder);
					return true;
			}

			// Codes other than these three fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IBindServiceProxy
		{
			private IBinder remote;

			Proxy(IBinder remote)
			{
				this.remote = remote;
			}

			@Override
			public IBinder asBinder()
			{
				return remote;
			}

			public String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}

			@Override
			public ComponentName getComponent() throws RemoteException
			{
				// Pooled parcels are recycled in finally, even when transact or readException
				// throws.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				ComponentName result;
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(GET_COMPONENT_CODE, data, reply, 0);
					// Rethrows any exception the Stub side wrote in place of writeNoException.
					reply.readException();
					if(0 != reply.readInt())
					{
						result = ComponentName.CREATOR.createFromParcel(reply);
					}
					else
					{
						result = null;
					}
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
				return result;
			}

			@Override
			public IBinder getServiceBinder() throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				IBinder result;
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(GET_BINDER_CODE, data, reply, 0);
					reply.readException();
					result = reply.readStrongBinder();
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
				return result;
			}
		}
	}
}
