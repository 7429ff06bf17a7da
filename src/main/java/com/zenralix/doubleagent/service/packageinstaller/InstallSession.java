/*
 * Carries one session from creation to its end. Callers open it, write files into stageDir, then
 * commit or abandon it. Three flags gate the calls: sealed blocks any further writes, destroyed
 * makes checkNotDestroyed throw for most calls, and active records open/close. State changes are
 * made under the object's lock, and the callbacks to PackageInstallerService are made after the
 * lock is released. The session ends, with destroyed set and notifyFinished called, on abandon, on
 * a refused permission result, or when the commit's install result arrives.
 */
package com.zenralix.doubleagent.service.packageinstaller;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.Checksum;
import android.content.pm.DataLoaderParamsParcel;
import android.content.pm.IOnChecksumsReadyListener;
import android.content.pm.IPackageInstallerSession;
import android.content.pm.PackageInstaller;
import android.content.pm.verify.domain.DomainSet;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One install session of a plugin: the APK is written into the session's folder, and commit
 * hands the folder to the host to install. Only single-package, non-staged full installs
 * without a data loader are supported, as PackageInstallerService creates them.
 */
public class InstallSession extends IPackageInstallerSession.Stub
{
	private final PackageInstallerService.SessionCallbacks callbacks;
	private final Context context;
	private final File stageDir;
	private final DASessionParams params;

	public final int sessionId;
	public final int userId;
	public final String callerPackage;
	public final String installerPackage;
	/**
	 * Holds only the fixed fields; generateInfo adds the live progress, sealed and active values
	 * to each copy.
	 */
	public final DASessionInfo sessionInfo;

	private boolean prepared;
	private boolean sealed;
	private boolean active;
	private boolean destroyed;
	/**
	 * Updated by setClientProgress and addClientProgress and left unclamped, so it can go past 1
	 * or below 0.
	 */
	private float clientProgress;

	public InstallSession(PackageInstallerService.SessionCallbacks callbacks, Context context, Looper looper, int sessionId, int userId,
			String callerPackage, String installerPackage, DASessionParams params, File stageDir, boolean prepared, boolean sealed)
	{
		this.callbacks = callbacks;
		this.context = context;
		this.sessionId = sessionId;
		this.userId = userId;
		this.callerPackage = callerPackage;
		this.installerPackage = installerPackage;
		this.params = params;
		this.stageDir = stageDir;
		this.prepared = prepared;
		this.sealed = sealed;

		sessionInfo = new DASessionInfo();
		sessionInfo.sessionId = sessionId;
		sessionInfo.userId = userId;
		sessionInfo.installerPackageName = installerPackage;
		sessionInfo.mode = params.mode;
		sessionInfo.sizeBytes = params.sizeBytes;
		sessionInfo.appPackageName = params.appPackageName;
		sessionInfo.appIcon = params.appIcon;
		sessionInfo.appLabel = params.appLabel;
	}

	/**
	 * Copies under the lock so the returned object is a consistent snapshot that later changes do
	 * not touch.
	 */
	public synchronized DASessionInfo generateInfo()
	{
		DASessionInfo info = new DASessionInfo(sessionInfo);
		info.progress = clientProgress;
		info.sealed = sealed;
		info.active = active;
		return info;
	}

	/**
	 * Fires the active-changed callback only when the session moves from inactive to active;
	 * opening it a second time notifies nobody.
	 */
	public void open()
	{
		boolean changed;
		synchronized(this)
		{
			checkNotDestroyed();
			prepared = true;
			changed = !active;
			active = true;
		}
		if(changed)
		{
			callbacks.notifyActiveChanged(this, true);
		}
	}

	/**
	 * Does not check destroyed, so closing a finished session still works and notifies only if the
	 * session was active.
	 */
	@Override
	public void close()
	{
		boolean changed;
		synchronized(this)
		{
			changed = active;
			active = false;
		}
		if(changed)
		{
			callbacks.notifyActiveChanged(this, false);
		}
	}

	/**
	 * Running a second time returns early, so the status and the finished callback are reported
	 * only once. The staged files are deleted while the lock is held, before anyone is told.
	 */
	@Override
	public void abandon()
	{
		synchronized(this)
		{
			if(destroyed)
			{
				return;
			}
			destroyed = true;
			sealed = true;
			deleteStage();
		}
		callbacks.reportStatus(sessionId, params.appPackageName, "Session was abandoned");
		callbacks.notifyFinished(this, false);
	}

	/**
	 * The host asks nothing of the user, so only a refusal changes anything: it ends the session.
	 */
	public void setPermissionsResult(boolean accepted)
	{
		if(!accepted)
		{
			synchronized(this)
			{
				destroyed = true;
				deleteStage();
			}
			callbacks.reportLegacyStatus(sessionId, params.appPackageName, StatusCodes.INSTALL_FAILED_ABORTED, "User rejected permissions");
			callbacks.notifyFinished(this, false);
		}
	}

	@Override
	public void setClientProgress(float progress)
	{
		synchronized(this)
		{
			clientProgress = progress;
		}
		callbacks.notifyProgressChanged(this, progress);
	}

	@Override
	public void addClientProgress(float progress)
	{
		float now;
		synchronized(this)
		{
			clientProgress += progress;
			now = clientProgress;
		}
		callbacks.notifyProgressChanged(this, now);
	}

	@Override
	public String[] getNames()
	{
		checkNotDestroyed();
		String[] names = stageDir.list();
		return names != null ? names : new String[0];
	}

	/**
	 * Rejects any name that could point outside stageDir: "../x" fails because it contains "/",
	 * and "." and ".." fail by name.
	 */
	private File stageFile(String name)
	{
		if(name == null || name.isEmpty() || name.contains("/") || name.equals(".") || name.equals(".."))
		{
			throw new IllegalArgumentException("Invalid name: " + name);
		}
		return new File(stageDir, name);
	}

	@Override
	public ParcelFileDescriptor openWrite(String name, long offsetBytes, long lengthBytes)
	{
		synchronized(this)
		{
			checkNotDestroyed();
			if(sealed)
			{
				throw new SecurityException("Session already sealed");
			}
		}
		try
		{
			ParcelFileDescriptor fd = ParcelFileDescriptor.open(stageFile(name), ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
			// An offset of zero or less leaves the descriptor at the start of the file.
			if(offsetBytes > 0)
			{
				// The stream shares the descriptor: moving its position moves the caller's.
				new FileOutputStream(fd.getFileDescriptor()).getChannel().position(offsetBytes);
			}
			return fd;
		}
		catch(IOException e)
		{
			throw new IllegalStateException("Failed to open " + name, e);
		}
	}

	@Override
	public ParcelFileDescriptor openRead(String name)
	{
		checkNotDestroyed();
		try
		{
			return ParcelFileDescriptor.open(stageFile(name), ParcelFileDescriptor.MODE_READ_ONLY);
		}
		catch(FileNotFoundException e)
		{
			throw new IllegalStateException("Failed to open " + name, e);
		}
	}

	/**
	 * Copies lengthBytes from fd (all of it when negative) into name at offsetBytes.
	 */
	@Override
	public void write(String name, long offsetBytes, long lengthBytes, ParcelFileDescriptor fd)
	{
		synchronized(this)
		{
			checkNotDestroyed();
			if(sealed)
			{
				throw new SecurityException("Session already sealed");
			}
		}
		try
		{
			InputStream in = new FileInputStream(fd.getFileDescriptor());
			RandomAccessFile out = new RandomAccessFile(stageFile(name), "rw");
			try
			{
				// A negative offset is treated as the start of the file.
				out.seek(Math.max(0, offsetBytes));
				byte[] buffer = new byte[8192];
				long left = lengthBytes < 0 ? Long.MAX_VALUE : lengthBytes;
				int n;
				// Example: a lengthBytes of 20000 reads 8192, 8192 and then 3616 bytes. An earlier
				// end of input ends the loop without error, and the int cast is always in range
				// because min never exceeds 8192.
				while(left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1)
				{
					out.write(buffer, 0, n);
					left -= n;
				}
			}
			finally
			{
				// Only the output file is closed here; the caller's descriptor stays open.
				out.close();
			}
		}
		catch(IOException e)
		{
			throw new IllegalStateException("Failed to write " + name, e);
		}
	}

	/**
	 * Unsupported features throw at once, so the caller's request fails instead of appearing to
	 * succeed.
	 */
	@Override
	public void stageViaHardLink(String target)
	{
		throw new UnsupportedOperationException("Hard-link staging is not supported");
	}

	@Override
	public void setChecksums(String name, Checksum[] checksums, byte[] signature)
	{
		throw new UnsupportedOperationException("Checksums are not supported");
	}

	@Override
	public void requestChecksums(String name, int optional, int required, List trustedInstallers, IOnChecksumsReadyListener onChecksumsReadyListener)
	{
		throw new UnsupportedOperationException("Checksums are not supported");
	}

	@Override
	public void removeSplit(String splitName)
	{
		throw new UnsupportedOperationException("Split APKs are not supported");
	}

	/**
	 * Seals the session and hands its folder to the host to install; the result goes to
	 * statusReceiver and ends the session.
	 */
	@Override
	public void commit(IntentSender statusReceiver, boolean forTransfer)
	{
		synchronized(this)
		{
			checkNotDestroyed();
			sealed = true;
		}
		final PackageInstallerService.IntentStatusSender sender = new PackageInstallerService.IntentStatusSender(context, statusReceiver, sessionId);
		InstallStatusListener listener = new InstallStatusListener()
		{
			@Override
			public void onUserActionRequired(Intent intent)
			{
				sender.onUserActionRequired(intent);
			}

			@Override
			public void onPackageInstalled(String basePackageName, int returnCode, String msg, Bundle extras)
			{
				sender.onPackageInstalled(basePackageName, returnCode, msg, extras);
				synchronized(InstallSession.this)
				{
					destroyed = true;
				}
				// Every result ends the session, successful or not; notifyFinished reports success
				// only when the code is INSTALL_SUCCEEDED.
				callbacks.notifyFinished(InstallSession.this, returnCode == StatusCodes.INSTALL_SUCCEEDED);
			}
		};
		// The install result comes back through the listener's binder, which sends it on to
		// statusReceiver and then finishes the session.
		callbacks.reportStatusWithObserver(sessionId, params.appPackageName, listener.getBinder(), installerPackage, null);
	}

	@Override
	public void transfer(String packageName)
	{
		throw new UnsupportedOperationException("Session transfer is not supported");
	}

	@Override
	public void seal()
	{
		synchronized(this)
		{
			checkNotDestroyed();
			sealed = true;
		}
	}

	@Override
	public List<String> fetchPackageNames()
	{
		// The name comes from the session params, not from the staged APK, so it is empty when the
		// caller gave none.
		return params.appPackageName != null ? Collections.singletonList(params.appPackageName) : new ArrayList<String>();
	}

	@Override
	public DataLoaderParamsParcel getDataLoaderParams()
	{
		return null;
	}

	@Override
	public void addFile(int location, String name, long lengthBytes, byte[] metadata, byte[] signature)
	{
		throw new UnsupportedOperationException("Data loader sessions are not supported");
	}

	@Override
	public void removeFile(int location, String name)
	{
		throw new UnsupportedOperationException("Data loader sessions are not supported");
	}

	@Override
	public boolean isMultiPackage()
	{
		return false;
	}

	@Override
	public int[] getChildSessionIds()
	{
		return new int[0];
	}

	@Override
	public void addChildSessionId(int sessionId)
	{
		// Throws IllegalStateException, in line with isMultiPackage returning false.
		throw new IllegalStateException("Not a multi-package session");
	}

	@Override
	public void removeChildSessionId(int sessionId)
	{
		throw new IllegalStateException("Not a multi-package session");
	}

	@Override
	public int getParentSessionId()
	{
		// A single-package session has no parent, so the platform's invalid id is returned.
		return PackageInstaller.SessionInfo.INVALID_ID;
	}

	@Override
	public boolean isStaged()
	{
		return false;
	}

	@Override
	public int getInstallFlags()
	{
		return params.installFlags;
	}

	@Override
	public void requestUserPreapproval(PackageInstaller.PreapprovalDetails details, IntentSender statusReceiver)
	{
		throw new UnsupportedOperationException("Pre-approval is not supported");
	}

	@Override
	public boolean isApplicationEnabledSettingPersistent()
	{
		return false;
	}

	@Override
	public boolean isRequestUpdateOwnership()
	{
		return false;
	}

	@Override
	public ParcelFileDescriptor getAppMetadataFd()
	{
		return null;
	}

	@Override
	public ParcelFileDescriptor openWriteAppMetadata()
	{
		throw new UnsupportedOperationException("App metadata is not supported");
	}

	@Override
	public void removeAppMetadata()
	{
	}

	@Override
	public void setPreVerifiedDomains(DomainSet preVerifiedDomains)
	{
		throw new UnsupportedOperationException("Pre-verified domains are not supported");
	}

	@Override
	public DomainSet getPreVerifiedDomains()
	{
		return null;
	}

	/**
	 * destroyed is set by abandon, by a refused permission result, or when the commit's install
	 * result arrives.
	 */
	private void checkNotDestroyed()
	{
		if(destroyed)
		{
			throw new SecurityException("Session " + sessionId + " has been abandoned or finished");
		}
	}

	/**
	 * Deletes the folder's direct entries and then the folder itself; when the folder is missing,
	 * listFiles returns null and only the final delete runs.
	 */
	private void deleteStage()
	{
		File[] files = stageDir.listFiles();
		if(files != null)
		{
			for(File file : files)
			{
				file.delete();
			}
		}
		stageDir.delete();
	}
}
