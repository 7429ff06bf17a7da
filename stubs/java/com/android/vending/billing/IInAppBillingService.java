package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the Play Store's in-app billing interface (version 3 of its AIDL): the five calls
 * InAppBillingProxy answers, with the store's descriptor and transaction order, written as a
 * Binder by hand. No store is contacted; the implementation decides every answer.
 */
public interface IInAppBillingService extends IInterface
{
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService
	{
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
		static final int TRANSACTION_isBillingSupported = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_getSkuDetails = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_getBuyIntent = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_getPurchases = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_consumePurchase = IBinder.FIRST_CALL_TRANSACTION + 4;

		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder binder)
		{
			if(binder == null)
			{
				return null;
			}
			IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
			if(iin instanceof IInAppBillingService)
			{
				return (IInAppBillingService)iin;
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
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;
				case TRANSACTION_isBillingSupported:
				{
					data.enforceInterface(DESCRIPTOR);
					int result = isBillingSupported(data.readInt(), data.readString(), data.readString());
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				}
				case TRANSACTION_getSkuDetails:
				{
					data.enforceInterface(DESCRIPTOR);
					int apiVersion = data.readInt();
					String packageName = data.readString();
					String type = data.readString();
					Bundle skus = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
					writeBundle(reply, getSkuDetails(apiVersion, packageName, type, skus));
					return true;
				}
				case TRANSACTION_getBuyIntent:
				{
					data.enforceInterface(DESCRIPTOR);
					writeBundle(reply, getBuyIntent(data.readInt(), data.readString(), data.readString(), data.readString(), data.readString()));
					return true;
				}
				case TRANSACTION_getPurchases:
				{
					data.enforceInterface(DESCRIPTOR);
					writeBundle(reply, getPurchases(data.readInt(), data.readString(), data.readString(), data.readString()));
					return true;
				}
				case TRANSACTION_consumePurchase:
				{
					data.enforceInterface(DESCRIPTOR);
					int result = consumePurchase(data.readInt(), data.readString(), data.readString());
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static void writeBundle(Parcel reply, Bundle result)
		{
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
		}

		private static class Proxy implements IInAppBillingService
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

			private Parcel call(int code, Parcel data) throws RemoteException
			{
				Parcel reply = Parcel.obtain();
				try
				{
					remote.transact(code, data, reply, 0);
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

			private static Parcel start(int apiVersion, String packageName)
			{
				Parcel data = Parcel.obtain();
				data.writeInterfaceToken(DESCRIPTOR);
				data.writeInt(apiVersion);
				data.writeString(packageName);
				return data;
			}

			private static Bundle readBundle(Parcel reply)
			{
				Bundle result = reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
				reply.recycle();
				return result;
			}

			@Override
			public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException
			{
				Parcel data = start(apiVersion, packageName);
				data.writeString(type);
				Parcel reply = call(TRANSACTION_isBillingSupported, data);
				int result = reply.readInt();
				reply.recycle();
				return result;
			}

			@Override
			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException
			{
				Parcel data = start(apiVersion, packageName);
				data.writeString(type);
				if(skusBundle != null)
				{
					data.writeInt(1);
					skusBundle.writeToParcel(data, 0);
				}
				else
				{
					data.writeInt(0);
				}
				return readBundle(call(TRANSACTION_getSkuDetails, data));
			}

			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException
			{
				Parcel data = start(apiVersion, packageName);
				data.writeString(sku);
				data.writeString(type);
				data.writeString(developerPayload);
				return readBundle(call(TRANSACTION_getBuyIntent, data));
			}

			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException
			{
				Parcel data = start(apiVersion, packageName);
				data.writeString(type);
				data.writeString(continuationToken);
				return readBundle(call(TRANSACTION_getPurchases, data));
			}

			@Override
			public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException
			{
				Parcel data = start(apiVersion, packageName);
				data.writeString(purchaseToken);
				Parcel reply = call(TRANSACTION_consumePurchase, data);
				int result = reply.readInt();
				reply.recycle();
				return result;
			}
		}
	}
}
