/*
 * Defines the calls made into a plugin process over binder, with both halves that carry them.
 * Proxy, on the caller's side, writes the interface token and each argument into a pooled Parcel,
 * sends it under that method's transaction code and reads the result from the reply.
 * ClientInterfaceStub, on the receiving side, checks the token in onTransact, reads the same
 * arguments in the same order, calls the subclass's method, and writes an empty exception header
 * before any result. The descriptor, the codes and each method's field order form the contract
 * between the halves, so a change to one must be mirrored in the other.
 */
package com.zenralix.doubleagent.client;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.zenralix.doubleagent.service.PendingResultInfo;

import java.util.List;

/**
 * Binder interface of a plugin process: the calls the server makes into a client process.
 * DAClientManager implements it; the server holds it as the process record's appThread.
 */
public interface ClientCallback extends IInterface
{
	/**
	 * No arguments are sent, and the reply carries a single int that is returned as is.
	 */
	public int stopSelf() throws RemoteException;

	/**
	 * Sends only the token and still waits for the empty reply, because Proxy.transact uses flag 0
	 * rather than one-way.
	 */
	public void exitProcess() throws RemoteException;

	/**
	 * Sent as a strong binder, a parcelable Intent, then a Bundle. The boolean comes back as an
	 * int, where any non-zero value means true.
	 */
	public boolean bindService(IBinder proxy, Intent service, Bundle info) throws RemoteException;

	/**
	 * The Intent array goes as a typed array, and the stub rebuilds it through Intent.CREATOR; a
	 * null array is written as length -1 and arrives as null.
	 */
	public boolean bindServices(IBinder proxy, Intent[] services, Bundle info) throws RemoteException;

	public void unbindService(IBinder target) throws RemoteException;

	/**
	 * Field order on the wire is name, token, then the Intent as a parcelable.
	 */
	public void publishService(String name, IBinder token, Intent service) throws RemoteException;

	/**
	 * A raw List sent with writeList and read with readArrayList, so each element must be a type
	 * Parcel.writeValue handles and the proxy's class loader can resolve.
	 */
	public List getRunningServices() throws RemoteException;

	/**
	 * The ComponentName goes as a parcelable followed by pid as an int, and the answer returns as
	 * 0 or 1.
	 */
	public boolean checkComponent(ComponentName name, int pid) throws RemoteException;

	/**
	 * Three parcelables in the order name, info, intent. writeParcelable records a null as null,
	 * so each may be absent.
	 */
	public void sendPendingResult(ComponentName name, PendingResultInfo info, Intent data) throws RemoteException;

	public IBinder getProviderBinder(ProviderInfo info) throws RemoteException;

	public int getRunningUid(String packageName) throws RemoteException;

	/**
	 * The callback crosses as its binder, and the stub turns it back into a ClientCallback with
	 * asInterface.
	 */
	public void registerService(ClientCallback callback, IBinder token, ComponentName name) throws RemoteException;

	public void unregisterService(ClientCallback callback, IBinder token) throws RemoteException;

	/**
	 * Three strings, then the Uri as a parcelable, which may be null.
	 */
	public void setHttpProxy(String localHost, String port, String excludeList, Uri pacFileUrl) throws RemoteException;

	/**
	 * Receiving half: a subclass supplies the ClientCallback methods, and onTransact dispatches
	 * each incoming code to one of them.
	 */
	public abstract static class ClientInterfaceStub extends Binder implements ClientCallback
	{
		/**
		 * Proxy writes this token at the start of every request. enforceInterface on the stub side
		 * throws when the token differs, before any argument is read.
		 */
		private static final String DESCRIPTOR = "com.zenralix.doubleagent.client.ClientCallback";
		/**
		 * Transaction codes are positional from FIRST_CALL_TRANSACTION. Stub and Proxy must agree
		 * on them, so the order must not change.
		 */
		static final int STOP_SELF_CODE = IBinder.FIRST_CALL_TRANSACTION;
		static final int EXIT_PROCESS_CODE = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int BIND_SERVICE_CODE = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int BIND_SERVICES_CODE = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int UNBIND_SERVICE_CODE = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int PUBLISH_SERVICE_CODE = IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int GET_RUNNING_SERVICES_CODE = IBinder.FIRST_CALL_TRANSACTION + 6;
		static final int CHECK_COMPONENT_CODE = IBinder.FIRST_CALL_TRANSACTION + 7;
		static final int SEND_PENDING_RESULT_CODE = IBinder.FIRST_CALL_TRANSACTION + 8;
		static final int GET_PROVIDER_BINDER_CODE = IBinder.FIRST_CALL_TRANSACTION + 9;
		static final int GET_RUNNING_UID_CODE = IBinder.FIRST_CALL_TRANSACTION + 10;
		static final int REGISTER_SERVICE_CODE = IBinder.FIRST_CALL_TRANSACTION + 11;
		static final int UNREGISTER_SERVICE_CODE = IBinder.FIRST_CALL_TRANSACTION + 12;
		/**
		 * IBinder.FIRST_CALL_TRANSACTION is 1, so this last code is 14, and inserting a method
		 * earlier would shift it.
		 */
		static final int SET_HTTP_PROXY_CODE = IBinder.FIRST_CALL_TRANSACTION + 13;

		public ClientInterfaceStub()
		{
			// Registers this object under DESCRIPTOR, so that queryLocalInterface on it returns
			// this; asInterface relies on that to skip Proxy within one process.
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns the local object when the binder lives in this process, which skips parceling.
		 * Otherwise it wraps the binder in a Proxy, and a null binder gives null.
		 */
		public static ClientCallback asInterface(IBinder binder)
		{
			if(binder == null)
			{
				return null;
			}
			IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
			// The instanceof check guards the cast when the local interface registered under the
			// descriptor has another type.
			if(iin != null && iin instanceof ClientCallback)
			{
				return (ClientCallback)iin;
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
			// This is the loader of the concrete subclass. It rebuilds parcelables and bundles
			// whose classes it can see, such as PendingResultInfo.
			ClassLoader loader = getClass().getClassLoader();
			switch(code)
			{
				// Answers the framework's descriptor query; this request carries no interface
				// token, so none is enforced.
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;
				case STOP_SELF_CODE:
				{
					data.enforceInterface(DESCRIPTOR);
					int result = stopSelf();
					// The exception header must come before the result, because Proxy.transact
					// consumes it with readException before the caller reads the int.
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				}
				case EXIT_PROCESS_CODE:
					data.enforceInterface(DESCRIPTOR);
					exitProcess();
					reply.writeNoException();
					return true;
				case BIND_SERVICE_CODE:
				{
					data.enforceInterface(DESCRIPTOR);
					IBinder proxy = data.readStrongBinder();
					// Pairs with the proxy's writeParcelable(service, 0), which records the class
					// name ahead of the fields.
					Intent service = data.readParcelable(loader);
					Bundle info = data.readBundle(loader);
					boolean result = bindService(proxy, service, info);
					reply.writeNoException();
					// The boolean is encoded as 1 or 0, and the proxy reads any non-zero value as
					// true.
					reply.writeInt(result ? 1 : 0);
					return true;
				}
				case BIND_SERVICES_CODE:
				{
					data.enforceInterface(DESCRIPTOR);
					IBinder proxy = data.readStrongBinder();
					// Pairs with writeTypedArray on the proxy side.
					Intent[] services = data.createTypedArray(Intent.CREATOR);
					Bundle info = data.readBundle(loader);
					boolean result = bindServices(proxy, services, info);
					reply.writeNoException();
					reply.writeInt(result ? 1 : 0);
					return true;
				}
				case UNBIND_SERVICE_CODE:
					data.enforceInterface(DESCRIPTOR);
					unbindService(data.readStrongBinder());
					reply.writeNoException();
					return true;
				case PUBLISH_SERVICE_CODE:
				{
					data.enforceInterface(DESCRIPTOR);
					String name = data.readString();
					IBinder token = data.readStrongBinder();
					Intent service = data.readParcelable(loader);
					publishService(name, token, service);
					reply.writeNoException();
					return true;
				}
				case GET_RUNNING_SERVICES_CODE:
				{
					data.enforceInterface(DESCRIPTOR);
					List result = getRunningServices();
					reply.writeNoException();
					// writeList tags each element with its type, so the proxy's readArrayList can
					// rebuild it.
					reply.writeList(result);
					return true;
				}
				case CHECK_COMPONENT_CODE:
				{
					data.enforceInterface(DESCRIPTOR);
					ComponentName name = data.readParcelable(loader);
					int pid = data.readInt();
					boolean result = checkComponent(name, pid);
					reply.writeNoException();
					reply.writeInt(result ? 1 : 0);
					return true;
				}
				case SEND_PENDING_RESULT_CODE:
				{
					data.enforceInterface(DESCRIPTOR);
					ComponentName name = data.readParcelable(loader);
					PendingResultInfo info = data.readParcelable(loader);
					Intent intent = data.readParcelable(loader);
					sendPendingResult(name, info, intent);
					reply.writeNoException();
					return true;
				}
				case GET_PROVIDER_BINDER_CODE:
				{
					data.enforceInterface(DESCRIPTOR);
					ProviderInfo info = data.readParcelable(loader);
					IBinder result = getProviderBinder(info);
					reply.writeNoException();
					// A null binder is written as null and comes back as null in the proxy.
					reply.writeStrongBinder(result);
					return true;
				}
				case GET_RUNNING_UID_CODE:
				{
					data.enforceInterface(DESCRIPTOR);
					int result = getRunningUid(data.readString());
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				}
				case REGISTER_SERVICE_CODE:
				{
					data.enforceInterface(DESCRIPTOR);
					// Rewraps the incoming binder: a callback living in this process comes back as
					// the local object, any other becomes a Proxy, and a null binder becomes null.
					ClientCallback callback = asInterface(data.readStrongBinder());
					IBinder token = data.readStrongBinder();
					ComponentName name = data.readParcelable(loader);
					registerService(callback, token, name);
					reply.writeNoException();
					return true;
				}
				case UNREGISTER_SERVICE_CODE:
				{
					data.enforceInterface(DESCRIPTOR);
					ClientCallback callback = asInterface(data.readStrongBinder());
					IBinder token = data.readStrongBinder();
					unregisterService(callback, token);
					reply.writeNoException();
					return true;
				}
				case SET_HTTP_PROXY_CODE:
				{
					data.enforceInterface(DESCRIPTOR);
					String localHost = data.readString();
					String port = data.readString();
					String excludeList = data.readString();
					// The Uri is read last, matching the order the proxy writes.
					Uri pacFileUrl = data.readParcelable(loader);
					setHttpProxy(localHost, port, excludeList, pacFileUrl);
					reply.writeNoException();
					return true;
				}
			}

			// Unknown codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements ClientCallback
		{
			/**
			 * Binder of the remote stub; every call goes through it.
			 */
			private IBinder remote;

			Proxy(IBinder remote)
			{
				this.remote = remote;
			}

			@Override
			public IBinder asBinder()
			{
				// Returning the remote binder lets this proxy be passed over binder again as that
				// same object.
				return remote;
			}

			/**
			 * Both parcels come from a pool; the caller recycles them after reading the reply.
			 */
			private Parcel transact(int code, Parcel data) throws RemoteException
			{
				// The data parcel is recycled in finally in every case. The reply is recycled here
				// only when transact or readException throws; otherwise it passes to the caller.
				Parcel reply = Parcel.obtain();
				try
				{
					// Flag 0 makes the call synchronous: this thread waits until the remote
					// onTransact returns and the reply is filled.
					remote.transact(code, data, reply, 0);
					// Rethrows any exception the remote side wrote before the reply payload.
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

			private static Parcel obtain()
			{
				Parcel data = Parcel.obtain();
				// Starts each request with the token that the stub checks in enforceInterface.
				data.writeInterfaceToken(DESCRIPTOR);
				return data;
			}

			/**
			 * Nothing but the token is sent. The int is read and the reply goes back to the pool
			 * before returning.
			 */
			@Override
			public int stopSelf() throws RemoteException
			{
				Parcel reply = transact(STOP_SELF_CODE, obtain());
				int result = reply.readInt();
				reply.recycle();
				return result;
			}

			/**
			 * The reply has no payload, so it is recycled at once.
			 */
			@Override
			public void exitProcess() throws RemoteException
			{
				transact(EXIT_PROCESS_CODE, obtain()).recycle();
			}

			@Override
			public boolean bindService(IBinder proxy, Intent service, Bundle info) throws RemoteException
			{
				Parcel data = obtain();
				data.writeStrongBinder(proxy);
				// Flag 0 is the plain parcelable write, and the stub reads it back with
				// readParcelable.
				data.writeParcelable(service, 0);
				data.writeBundle(info);
				Parcel reply = transact(BIND_SERVICE_CODE, data);
				boolean result = reply.readInt() != 0;
				reply.recycle();
				return result;
			}

			@Override
			public boolean bindServices(IBinder proxy, Intent[] services, Bundle info) throws RemoteException
			{
				Parcel data = obtain();
				data.writeStrongBinder(proxy);
				// A null array is written as length -1, and the stub's createTypedArray turns it
				// back into null.
				data.writeTypedArray(services, 0);
				data.writeBundle(info);
				Parcel reply = transact(BIND_SERVICES_CODE, data);
				boolean result = reply.readInt() != 0;
				reply.recycle();
				return result;
			}

			@Override
			public void unbindService(IBinder target) throws RemoteException
			{
				Parcel data = obtain();
				data.writeStrongBinder(target);
				transact(UNBIND_SERVICE_CODE, data).recycle();
			}

			@Override
			public void publishService(String name, IBinder token, Intent service) throws RemoteException
			{
				Parcel data = obtain();
				data.writeString(name);
				data.writeStrongBinder(token);
				data.writeParcelable(service, 0);
				transact(PUBLISH_SERVICE_CODE, data).recycle();
			}

			@Override
			public List getRunningServices() throws RemoteException
			{
				Parcel reply = transact(GET_RUNNING_SERVICES_CODE, obtain());
				// Elements are rebuilt with this proxy's class loader, so their classes must be
				// visible to it.
				List result = reply.readArrayList(getClass().getClassLoader());
				reply.recycle();
				return result;
			}

			@Override
			public boolean checkComponent(ComponentName name, int pid) throws RemoteException
			{
				Parcel data = obtain();
				data.writeParcelable(name, 0);
				data.writeInt(pid);
				Parcel reply = transact(CHECK_COMPONENT_CODE, data);
				boolean result = reply.readInt() != 0;
				reply.recycle();
				return result;
			}

			@Override
			public void sendPendingResult(ComponentName name, PendingResultInfo info, Intent intent) throws RemoteException
			{
				Parcel data = obtain();
				data.writeParcelable(name, 0);
				data.writeParcelable(info, 0);
				data.writeParcelable(intent, 0);
				transact(SEND_PENDING_RESULT_CODE, data).recycle();
			}

			@Override
			public IBinder getProviderBinder(ProviderInfo info) throws RemoteException
			{
				Parcel data = obtain();
				data.writeParcelable(info, 0);
				Parcel reply = transact(GET_PROVIDER_BINDER_CODE, data);
				IBinder result = reply.readStrongBinder();
				reply.recycle();
				return result;
			}

			@Override
			public int getRunningUid(String packageName) throws RemoteException
			{
				Parcel data = obtain();
				data.writeString(packageName);
				Parcel reply = transact(GET_RUNNING_UID_CODE, data);
				int result = reply.readInt();
				reply.recycle();
				return result;
			}

			@Override
			public void registerService(ClientCallback callback, IBinder token, ComponentName name) throws RemoteException
			{
				Parcel data = obtain();
				// A null callback is sent as a null binder; otherwise its binder is sent, and the
				// stub rewraps it with asInterface.
				data.writeStrongBinder(callback != null ? callback.asBinder() : null);
				data.writeStrongBinder(token);
				data.writeParcelable(name, 0);
				transact(REGISTER_SERVICE_CODE, data).recycle();
			}

			@Override
			public void unregisterService(ClientCallback callback, IBinder token) throws RemoteException
			{
				Parcel data = obtain();
				data.writeStrongBinder(callback != null ? callback.asBinder() : null);
				data.writeStrongBinder(token);
				transact(UNREGISTER_SERVICE_CODE, data).recycle();
			}

			@Override
			public void setHttpProxy(String localHost, String port, String excludeList, Uri pacFileUrl) throws RemoteException
			{
				Parcel data = obtain();
				data.writeString(localHost);
				data.writeString(port);
				data.writeString(excludeList);
				// Written after the three strings, matching the stub's read order.
				data.writeParcelable(pacFileUrl, 0);
				transact(SET_HTTP_PROXY_CODE, data).recycle();
			}
		}
	}
}
