/*
 * Unmarshals package-installer calls that arrive over Binder and forwards each one to an abstract
 * method that a subclass implements. A client sends a transaction code, then the DESCRIPTOR token,
 * then the arguments in a fixed order. onTransact checks the token, reads the arguments back in
 * that same order, calls the matching method and writes an exception-free header followed by any
 * result. The codes and the argument order of each call form the wire contract with the client
 * side, so both sides must change together. Codes this switch does not handle fall back to
 * Binder's own handling.
 */
package com.zenralix.doubleagent.service.packageinstaller;

import android.content.IntentSender;
import android.content.pm.IPackageInstallerCallback;
import android.content.pm.IPackageInstallerSession;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.zenralix.doubleagent.service.DAParceledListSlice;

/**
 * Binder side of the engine's package installer: the calls of Android's IPackageInstaller that
 * plugins make, with the virtual user and the calling package passed along. Registered as the
 * "packageinstaller" service.
 */
public abstract class PackageInstallerStub extends Binder
{
	/**
	 * Interface token that every call except INTERFACE_TRANSACTION must carry; enforceInterface
	 * throws a SecurityException for a parcel whose token differs, so the client must write
	 * exactly this string.
	 */
	public static final String DESCRIPTOR = "com.zenralix.doubleagent.service.packageinstaller.PackageInstaller";
	/**
	 * Codes run consecutively from FIRST_CALL_TRANSACTION, and the client must send the same
	 * numbers: inserting a code in the middle shifts every later one, and the client's numbering
	 * must shift with it.
	 */
	static final int CREATE_SESSION_CODE = IBinder.FIRST_CALL_TRANSACTION;
	static final int UPDATE_SESSION_APP_ICON_CODE = IBinder.FIRST_CALL_TRANSACTION + 1;
	static final int UPDATE_SESSION_APP_LABEL_CODE = IBinder.FIRST_CALL_TRANSACTION + 2;
	static final int ABANDON_SESSION_CODE = IBinder.FIRST_CALL_TRANSACTION + 3;
	static final int OPEN_SESSION_CODE = IBinder.FIRST_CALL_TRANSACTION + 4;
	static final int GET_SESSION_INFO_CODE = IBinder.FIRST_CALL_TRANSACTION + 5;
	static final int GET_ALL_SESSIONS_CODE = IBinder.FIRST_CALL_TRANSACTION + 6;
	static final int GET_MY_SESSIONS_CODE = IBinder.FIRST_CALL_TRANSACTION + 7;
	static final int REGISTER_CALLBACK_CODE = IBinder.FIRST_CALL_TRANSACTION + 8;
	static final int UNREGISTER_CALLBACK_CODE = IBinder.FIRST_CALL_TRANSACTION + 9;
	static final int UNINSTALL_CODE = IBinder.FIRST_CALL_TRANSACTION + 10;
	static final int SET_PERMISSIONS_RESULT_CODE = IBinder.FIRST_CALL_TRANSACTION + 11;

	public PackageInstallerStub()
	{
		// The owner is null, so queryLocalInterface on this binder returns null even when the
		// descriptor matches.
		attachInterface(null, DESCRIPTOR);
	}

	public IBinder asBinder()
	{
		return this;
	}

	/**
	 * Each abstract method receives its arguments exactly as onTransact reads them; userId and the
	 * caller package name come from the parcel without any check here, so any check on them
	 * belongs in the implementation.
	 */
	public abstract int createSession(DASessionParams params, String installerPackage, int userId, String whoCalled) throws RemoteException;

	public abstract void updateSessionAppIcon(int sessionId, Bitmap icon, int userId, String callerPackage) throws RemoteException;

	public abstract void updateSessionAppLabel(int sessionId, String label, int userId, String callerPackage) throws RemoteException;

	public abstract void abandonSession(int sessionId, int userId, String callerPackage) throws RemoteException;

	public abstract IPackageInstallerSession openSession(int sessionId, int userId, String callerPackage) throws RemoteException;

	public abstract DASessionInfo getSessionInfo(int sessionId) throws RemoteException;

	public abstract DAParceledListSlice getAllSessions(int userId) throws RemoteException;

	public abstract DAParceledListSlice getMySessions(int userId, String installerPackageName) throws RemoteException;

	public abstract void registerCallback(IPackageInstallerCallback callback, int userId, String callerPackage) throws RemoteException;

	public abstract void unregisterCallback(IPackageInstallerCallback callback) throws RemoteException;

	public abstract void uninstall(String packageName, IntentSender statusReceiver, int userId) throws RemoteException;

	public abstract void setPermissionsResult(int sessionId, boolean accepted) throws RemoteException;

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
	{
		// Loader of the concrete subclass, passed to readParcelable so that classes packaged with
		// this app, such as DASessionParams, can be found when their CREATOR is looked up.
		ClassLoader loader = getClass().getClassLoader();
		switch(code)
		{
			// This query carries no interface token, so it is answered without enforceInterface.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case CREATE_SESSION_CODE:
			{
				// Java evaluates call arguments left to right, so for createSession the parcel is
				// read as params, installer package, userId and then caller name, which must match
				// the order the client wrote them.
				data.enforceInterface(DESCRIPTOR);
				DASessionParams params = data.readParcelable(loader);
				int result = createSession(params, data.readString(), data.readInt(), data.readString());
				// The no-exception header must come before the result, because the client reads
				// the exception status first and only then the int session id.
				reply.writeNoException();
				reply.writeInt(result);
				return true;
			}
			case UPDATE_SESSION_APP_ICON_CODE:
			{
				data.enforceInterface(DESCRIPTOR);
				int sessionId = data.readInt();
				// The icon lies between the session id and the user id in the parcel, so it is
				// read into a local before the remaining arguments are read.
				Bitmap icon = data.readParcelable(loader);
				updateSessionAppIcon(sessionId, icon, data.readInt(), data.readString());
				reply.writeNoException();
				return true;
			}
			case UPDATE_SESSION_APP_LABEL_CODE:
				data.enforceInterface(DESCRIPTOR);
				// The parcel holds session id, label, userId and caller package in that order.
				updateSessionAppLabel(data.readInt(), data.readString(), data.readInt(), data.readString());
				reply.writeNoException();
				return true;
			case ABANDON_SESSION_CODE:
				data.enforceInterface(DESCRIPTOR);
				abandonSession(data.readInt(), data.readInt(), data.readString());
				reply.writeNoException();
				return true;
			case OPEN_SESSION_CODE:
			{
				data.enforceInterface(DESCRIPTOR);
				IPackageInstallerSession session = openSession(data.readInt(), data.readInt(), data.readString());
				reply.writeNoException();
				// A null session is written as a null binder, which the client reads back as null
				// instead of failing on asBinder.
				reply.writeStrongBinder(session != null ? session.asBinder() : null);
				return true;
			}
			case GET_SESSION_INFO_CODE:
			{
				data.enforceInterface(DESCRIPTOR);
				DASessionInfo info = getSessionInfo(data.readInt());
				reply.writeNoException();
				// A null info is written as a null marker, which the client's readParcelable turns
				// back into null.
				reply.writeParcelable(info, 0);
				return true;
			}
			case GET_ALL_SESSIONS_CODE:
			{
				data.enforceInterface(DESCRIPTOR);
				DAParceledListSlice result = getAllSessions(data.readInt());
				reply.writeNoException();
				reply.writeParcelable(result, 0);
				return true;
			}
			case GET_MY_SESSIONS_CODE:
			{
				data.enforceInterface(DESCRIPTOR);
				DAParceledListSlice result = getMySessions(data.readInt(), data.readString());
				reply.writeNoException();
				reply.writeParcelable(result, 0);
				return true;
			}
			case REGISTER_CALLBACK_CODE:
			{
				data.enforceInterface(DESCRIPTOR);
				// asInterface wraps the binder so the implementation can call back through it; a
				// null binder yields a null callback.
				IPackageInstallerCallback callback = IPackageInstallerCallback.Stub.asInterface(data.readStrongBinder());
				registerCallback(callback, data.readInt(), data.readString());
				reply.writeNoException();
				return true;
			}
			case UNREGISTER_CALLBACK_CODE:
				data.enforceInterface(DESCRIPTOR);
				// Each asInterface call on a remote binder makes a new proxy, so an implementation
				// that matches callbacks must compare asBinder() and not the wrapper objects.
				unregisterCallback(IPackageInstallerCallback.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			case UNINSTALL_CODE:
			{
				data.enforceInterface(DESCRIPTOR);
				String packageName = data.readString();
				// The status receiver may arrive as null, and it is read with the same loader as
				// the other parcelables.
				IntentSender statusReceiver = data.readParcelable(loader);
				uninstall(packageName, statusReceiver, data.readInt());
				reply.writeNoException();
				return true;
			}
			case SET_PERMISSIONS_RESULT_CODE:
				data.enforceInterface(DESCRIPTOR);
				// The boolean travels as an int: any non-zero value means accepted and 0 means
				// refused.
				setPermissionsResult(data.readInt(), data.readInt() != 0);
				reply.writeNoException();
				return true;
		}
		// Unknown codes go to Binder's default handling, which tells the caller that the
		// transaction was not understood.
		return super.onTransact(code, data, reply, flags);
	}
}
