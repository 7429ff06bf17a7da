/*
 * Forwards content provider calls made against proxy URIs to the real provider of a virtual user.
 * buildUri packs a user id, an authority and the whole target URI into one proxy URI. Each
 * operation runs parseTarget to unpack it and resolve the provider, then getProviderClient to get
 * a client from the manager service, and repeats the call on the inner URI. A failed parse or a
 * missing client gives null, or 0 for counting operations. A RemoteException is printed and gives
 * the same empty result. The manager service and the registry are fetched lazily and cached in
 * fields.
 */
package com.zenralix.doubleagent.service.proxy;

import Reflection.android.content.ContentProviderClientICS;
import Reflection.android.content.ContentProviderClientJB;
import Reflection.android.content.ContentProviderNative;

import android.annotation.TargetApi;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.IBinder;
import android.os.IInterface;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.zenralix.doubleagent.Constants;
import com.zenralix.doubleagent.service.DAActivityManagerService;
import com.zenralix.doubleagent.service.VirtualPackageManager;

import java.io.FileNotFoundException;
import java.util.List;

public class ContentProviderProxy extends ContentProvider {
	/**
	 * Result of parsing a proxy URI: the virtual user, the resolved provider and the inner URI the
	 * real provider should see.
	 */
	private static class ProviderTarget {
		public int userId;
		public ProviderInfo providerInfo;
		public Uri uri;

		public ProviderTarget(int uid, ProviderInfo providerInfo, Uri uri) {
			this.userId = uid;
			this.providerInfo = providerInfo;
			this.uri = uri;
		}
	}

	// Path layout: /<userId>/<authority>/<encoded target uri>
	public static Uri buildUri(int userId, String authority, Uri uri) {
		Uri base = Uri.parse(String.format("content://%1$s_proxy/%2$d/%3$s",
				Constants.AUTHORITY_PREFIX, userId, authority));
		return Uri.withAppendedPath(base, Uri.encode(uri.toString()));
	}

	private DAActivityManagerService service;
	private VirtualPackageManager userManager;

	/**
	 * Returns true at once; the manager service is looked up only when the first request arrives,
	 * through ensureInitialized.
	 */
	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * Fetches the manager singleton and its package registry when either field is still null;
	 * every entry point calls this before using them.
	 */
	private void ensureInitialized() {
		if (this.service == null || this.userManager == null) {
			this.service = DAActivityManagerService
					.getInstance(this.getContext());
			this.userManager = this.service.getPackageRegistry();
		}
	}

	/**
	 * Gives null when the URI has fewer than three path segments, a non-numeric user id, an
	 * authority that no provider answers, or an inner URI that fails to parse. Segments past the
	 * third are ignored.
	 */
	private ProviderTarget parseTarget(Uri uri) {
		ensureInitialized();
		List<String> segments = uri.getPathSegments();
		if (segments == null || segments.size() < 3)
			return null;

		int userId = 0;
		try {
			userId = Integer.parseInt(segments.get(0));
		} catch (Exception e) {
			return null;
		}
		String authority = segments.get(1);
		// Providers installed inside the virtual user are tried first. Only when none matches is
		// the host package manager asked, and its answer is kept only if that package is
		// accessible to the same user.
		ProviderInfo providerInfo = userManager.resolveProviderInfo(userId,
				null, authority, 0);
		if (providerInfo == null) {
			providerInfo = getContext().getPackageManager()
					.resolveContentProvider(authority, 0);
			if (providerInfo != null
					&& !userManager.isPackageAccessible(userId,
							providerInfo.packageName))
				providerInfo = null;
		}

		if (providerInfo == null)
			return null;

		try {
			Uri finalUri = Uri.parse(segments.get(2));
			return new ProviderTarget(userId, providerInfo, finalUri);
		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * Asks the manager service for the provider's binder in the target user, wraps it as a
	 * provider interface through reflection, and builds a ContentProviderClient over the host's
	 * content resolver; null at either step gives null.
	 */
	private android.content.ContentProviderClient getProviderClient(
			ProviderTarget target) {
		ensureInitialized();
		IBinder binder = service.getContentProvider(target.userId,
				target.providerInfo);
		if (binder == null)
			return null;

		IInterface provider = ContentProviderNative.asInterface.invoke(binder);
		if (provider == null)
			return null;

		// The reflected constructor differs by platform level: API 16 and later take an extra
		// boolean argument, passed as true.
		if (android.os.Build.VERSION.SDK_INT >= 16) {
			return ContentProviderClientJB.ctor.newInstance(
					getContext().getContentResolver(), provider, true);
		} else {
			return ContentProviderClientICS.ctor.newInstance(
					getContext().getContentResolver(), provider);
		}
	}

	/**
	 * Every operation below follows the same steps: parse, get a client, then forward with
	 * target.uri in place of the proxy URI. An unknown target or client gives null here; a
	 * RemoteException is printed and also gives null.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		ProviderTarget target = parseTarget(uri);
		if (target == null)
			return null;

		android.content.ContentProviderClient client = getProviderClient(target);
		if (client == null)
			return null;
		Cursor result = null;
		try {
			result = client.query(target.uri, projection, selection,
					selectionArgs, sortOrder);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public String getType(Uri uri) {
		ProviderTarget target = parseTarget(uri);
		if (target == null)
			return null;

		android.content.ContentProviderClient client = getProviderClient(target);
		if (client == null)
			return null;
		String result = null;
		try {
			result = client.getType(target.uri);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ProviderTarget target = parseTarget(uri);
		if (target == null)
			return null;

		android.content.ContentProviderClient client = getProviderClient(target);
		if (client == null)
			return null;
		Uri result = null;
		try {
			result = client.insert(target.uri, values);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Counting operations report 0 rows when the target or client cannot be found, the same value
	 * as when the provider changed nothing.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		ProviderTarget target = parseTarget(uri);
		if (target == null)
			return 0;

		android.content.ContentProviderClient client = getProviderClient(target);
		if (client == null)
			return 0;
		int result = 0;
		try {
			result = client.delete(target.uri, selection, selectionArgs);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		ProviderTarget target = parseTarget(uri);
		if (target == null)
			return 0;

		android.content.ContentProviderClient client = getProviderClient(target);
		if (client == null)
			return 0;
		int result = 0;
		try {
			result = client.update(target.uri, values, selection, selectionArgs);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The result is returned as the real provider gives it; buildUri does not wrap it back into a
	 * proxy URI.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public Uri canonicalize(Uri url) {
		ProviderTarget target = parseTarget(url);
		if (target == null)
			return null;

		android.content.ContentProviderClient client = getProviderClient(target);
		if (client == null)
			return null;
		Uri result = null;
		try {
			result = client.canonicalize(target.uri);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return result;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public Uri uncanonicalize(Uri url) {
		ProviderTarget target = parseTarget(url);
		if (target == null)
			return null;

		android.content.ContentProviderClient client = getProviderClient(target);
		if (client == null)
			return null;
		Uri result = null;
		try {
			result = client.uncanonicalize(target.uri);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		ProviderTarget target = parseTarget(uri);
		if (target == null)
			return 0;

		android.content.ContentProviderClient client = getProviderClient(target);
		if (client == null)
			return 0;
		int result = 0;
		try {
			result = client.bulkInsert(target.uri, values);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * File opens go through the client too; a RemoteException yields null rather than a
	 * FileNotFoundException, so callers must handle null.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {
		ProviderTarget target = parseTarget(uri);
		if (target == null)
			return null;

		android.content.ContentProviderClient client = getProviderClient(target);
		if (client == null)
			return null;
		ParcelFileDescriptor result = null;
		try {
			result = client.openFile(target.uri, mode);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The cancellation signal is handed to the real provider's call along with the inner URI.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode,
			CancellationSignal signal) throws FileNotFoundException {
		ProviderTarget target = parseTarget(uri);
		if (target == null)
			return null;

		android.content.ContentProviderClient client = getProviderClient(target);
		if (client == null)
			return null;
		ParcelFileDescriptor result = null;
		try {
			result = client.openFile(target.uri, mode, signal);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode)
			throws FileNotFoundException {
		ProviderTarget target = parseTarget(uri);
		if (target == null)
			return null;

		android.content.ContentProviderClient client = getProviderClient(target);
		if (client == null)
			return null;
		AssetFileDescriptor result = null;
		try {
			result = client.openAssetFile(target.uri, mode);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return result;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode,
			CancellationSignal signal) throws FileNotFoundException {
		ProviderTarget target = parseTarget(uri);
		if (target == null)
			return null;

		android.content.ContentProviderClient client = getProviderClient(target);
		if (client == null)
			return null;
		AssetFileDescriptor result = null;
		try {
			result = client.openAssetFile(target.uri, mode, signal);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The MIME filter reaches the real provider unchanged; null from either lookup means no types
	 * are offered.
	 */
	@Override
	public String[] getStreamTypes(Uri uri, String mimeTypeFilter) {
		ProviderTarget target = parseTarget(uri);
		if (target == null)
			return null;

		android.content.ContentProviderClient client = getProviderClient(target);
		if (client == null)
			return null;
		String[] result = null;
		try {
			result = client.getStreamTypes(target.uri, mimeTypeFilter);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter,
			Bundle opts) throws FileNotFoundException {
		ProviderTarget target = parseTarget(uri);
		if (target == null)
			return null;

		android.content.ContentProviderClient client = getProviderClient(target);
		if (client == null)
			return null;
		AssetFileDescriptor result = null;
		try {
			result = client.openTypedAssetFileDescriptor(target.uri, mimeTypeFilter,
					opts);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return result;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter,
			Bundle opts, CancellationSignal signal) throws FileNotFoundException {
		ProviderTarget target = parseTarget(uri);
		if (target == null)
			return null;

		android.content.ContentProviderClient client = getProviderClient(target);
		if (client == null)
			return null;
		AssetFileDescriptor result = null;
		try {
			result = client.openTypedAssetFileDescriptor(target.uri, mimeTypeFilter,
					opts, signal);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Not forwarded: this runs the base ContentProvider pipe helper in this process with the proxy
	 * URI as given.
	 */
	@Override
	public <T> ParcelFileDescriptor openPipeHelper(Uri uri, String mimeType,
			Bundle opts, T args, PipeDataWriter<T> func) throws FileNotFoundException {
		return super.openPipeHelper(uri, mimeType, opts, args, func);
	}

	/**
	 * Same forwarding as the five-argument query, and it also passes the cancellation signal to
	 * the real provider.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder, CancellationSignal cancellationSignal) {
		ProviderTarget target = parseTarget(uri);
		if (target == null)
			return null;

		android.content.ContentProviderClient client = getProviderClient(target);
		if (client == null)
			return null;
		Cursor result = null;
		try {
			result = client.query(target.uri, projection, selection, selectionArgs,
					sortOrder, cancellationSignal);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return result;
	}
}
