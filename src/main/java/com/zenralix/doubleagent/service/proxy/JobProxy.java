/*
 * Receives jobs from the host JobScheduler and runs them in the client app's own job service for
 * its virtual user. startJob looks up the scheduler's job id through the manager service. It
 * rewrites the parameters to carry the client's job id and a JobCallbackConnection as callback,
 * then binds the client's service. Once bound, the connection starts the job and passes callbacks
 * to the scheduler under the scheduler's job id. runningJobs, keyed by scheduler job id and
 * guarded by its own lock, ties each job to its connection until unbindJob removes it.
 */
package com.zenralix.doubleagent.service.proxy;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobParameters;
import android.app.job.JobWorkItem;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Pair;

import com.zenralix.doubleagent.config.LBELog;
import com.zenralix.doubleagent.service.DAJobManager.JobConfig;
import com.zenralix.doubleagent.service.DAJobManager.JobId;
import com.zenralix.doubleagent.service.DAActivityManagerService;

import java.util.HashMap;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class JobProxy extends Service {

	private DAActivityManagerService service;
	private JobScheduler jobScheduler;
	/**
	 * Maps the scheduler job id to its live connection; entries are added only after a successful
	 * bind and removed only through unbindJob.
	 */
	private Map<Integer, JobCallbackConnection> runningJobs;

	private IJobService jobService = new IJobService.Stub() {
		@Override
		public void startJob(JobParameters params) {
			int jobId = params.getJobId();
			// The scheduler's own callback is read from the parameters by reflection before they
			// are rewritten below.
			IJobCallback callback = IJobCallback.Stub
					.asInterface(Reflection.android.app.job.JobParameters.callback
							.get(params));
			Pair<JobId, JobConfig> pair = service.getJob(jobId);
			// A scheduler id that the manager service does not know is finished and also cancelled
			// in the host scheduler.
			if (pair == null) {
				LBELog.e("Got unknown job request, might be sent from an uninstalled app, cancel it");
				finishJob(callback, jobId);
				jobScheduler.cancel(jobId);
				return;
			}
			// A job for a package that is not visible to its virtual user is finished but, unlike
			// the unknown case, left scheduled.
			if (!service.isPackageVisible(pair.first.vuid, pair.first.packageName)) {
				LBELog.e("The job is requested by %s from vuid %d which is not currently running, skip it",
						pair.first.packageName, pair.first.vuid);
				finishJob(callback, jobId);
				return;
			}

			synchronized (runningJobs) {
				if (runningJobs.get(jobId) == null) {
					JobCallbackConnection connection = new JobCallbackConnection(
							jobId, callback, params);
					// Hand the client its own job id and route callbacks through the connection
					Reflection.android.app.job.JobParameters.jobId.set(params,
							pair.first.jobId);
					Reflection.android.app.job.JobParameters.callback.set(
							params, connection.asBinder());
					// On bind failure the job is finished and cancelled both in the host scheduler
					// and in the manager service's records.
					if (bindJobService(pair.first, pair.second, connection)) {
						runningJobs.put(jobId, connection);
					} else {
						LBELog.e("Failed to bind to job service %s / %s",
								pair.first.packageName, pair.second.serviceClassName);
						finishJob(callback, jobId);
						jobScheduler.cancel(jobId);
						service.cancelJob(pair.first.vuid, pair.first.packageName,
								pair.first.jobId);
					}
				} else {
					LBELog.wtf("Got unsolicited job start request, discard to make JobScheduler happy");
					// A second start for an id already running is finished at once, and the
					// running connection is left alone.
					finishJob(callback, jobId);
				}
			}
		}

		@Override
		public void stopJob(JobParameters params) {
			// Stops the client's job if one is running under this scheduler id; an unknown id is
			// ignored.
			int jobId = params.getJobId();
			JobCallbackConnection callback;
			synchronized (runningJobs) {
				callback = runningJobs.get(jobId);
			}

			if (callback != null) {
				callback.stop();
			}
		}

		// Android 15's IJobService: the later calls reach the client's job service with the
		// parameters it was started with.
		@Override
		public void onNetworkChanged(JobParameters params) throws RemoteException {
			JobCallbackConnection connection = runningJob(params);
			if (connection != null && connection.jobService != null) {
				connection.jobService.onNetworkChanged(connection.parameters);
			}
		}

		@Override
		public void getTransferredDownloadBytes(JobParameters params, JobWorkItem item) throws RemoteException {
			JobCallbackConnection connection = runningJob(params);
			if (connection != null && connection.jobService != null) {
				connection.jobService.getTransferredDownloadBytes(connection.parameters, item);
			}
		}

		@Override
		public void getTransferredUploadBytes(JobParameters params, JobWorkItem item) throws RemoteException {
			JobCallbackConnection connection = runningJob(params);
			if (connection != null && connection.jobService != null) {
				connection.jobService.getTransferredUploadBytes(connection.parameters, item);
			}
		}

		// Looks up the connection by the scheduler's id carried in the incoming parameters, under
		// the same lock as startJob.
		private JobCallbackConnection runningJob(JobParameters params) {
			synchronized (runningJobs) {
				return runningJobs.get(params.getJobId());
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		service = DAActivityManagerService.getInstance(getApplicationContext());
		jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
		runningJobs = new HashMap<Integer, JobCallbackConnection>();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return jobService.asBinder();
	}

	private boolean bindJobService(JobId id, JobConfig config,
			JobCallbackConnection conn) {
		Intent intent = new Intent().setComponent(new ComponentName(id.packageName,
				config.serviceClassName));
		// Binds the client's job service class inside the job's virtual user through the manager
		// service, with flags 0.
		return service.bindServiceForUser(id.vuid, intent, conn, 0);
	}

	private void unbindJob(JobCallbackConnection conn) {
		synchronized (runningJobs) {
			// Once only: a job can end through stop, finish and the client's own report
			if (runningJobs.get(conn.jobId) == conn) {
				runningJobs.remove(conn.jobId);
				service.getContext().unbindService(conn);
			}
		}
	}

	/**
	 * Used when no client job will run: acknowledges the start as not ongoing and reports it
	 * finished without rescheduling.
	 */
	private void finishJob(IJobCallback callback, int jobId) {
		try {
			callback.acknowledgeStartMessage(jobId, false);
			callback.jobFinished(jobId, false);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * One per running job, serving as the ServiceConnection to the client's job service and as the
	 * IJobCallback the client reports to; every callback passes on the scheduler's job id instead
	 * of the id the client sends.
	 */
	private class JobCallbackConnection extends IJobCallback.Stub implements
			ServiceConnection {
		private int jobId;
		private IJobService jobService;
		private IJobCallback callback;
		/**
		 * The same JobParameters object that startJob rewrote, so the client sees its own job id
		 * and this connection as callback.
		 */
		private JobParameters parameters;
		private boolean stopRequested;

		public JobCallbackConnection(int jobId, IJobCallback callback,
				JobParameters parameters) {
			this.jobId = jobId;
			this.callback = callback;
			this.parameters = parameters;
		}

		/**
		 * Asks the client to stop when it is connected, then unbinds and drops the job from
		 * runningJobs.
		 */
		public void stop() {
			if (!stopRequested) {
				stopRequested = true;
			}
			if (jobService != null) {
				try {
					jobService.stopJob(parameters);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			unbindJob(this);
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			jobService = IJobService.Stub.asInterface(service);
			// A null interface stops and finishes the job; the unbind inside finishAndUnbind then
			// does nothing because stop already removed the entry.
			if (jobService == null) {
				stop();
				finishAndUnbind();
			} else {
				try {
					jobService.startJob(parameters);
				} catch (RemoteException e) {
					finishAndUnbind();
					unbindJob(this);
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cleared so that stop and the forwarded network calls skip the client until it
			// connects again.
			jobService = null;
		}

		@Override
		public void acknowledgeStartMessage(int jobId, boolean ongoing)
				throws RemoteException {
			callback.acknowledgeStartMessage(this.jobId, ongoing);
			// A job whose onStartJob returned false is done
			if (!ongoing) {
				unbindJob(this);
			}
		}

		@Override
		public void acknowledgeStopMessage(int jobId, boolean reschedule)
				throws RemoteException {
			// Stop acknowledgements are only passed on; unbinding already happened in stop.
			callback.acknowledgeStopMessage(this.jobId, reschedule);
		}

		@Override
		public void jobFinished(int jobId, boolean reschedule)
				throws RemoteException {
			// The scheduler is told first, then the binding and the running entry are released.
			callback.jobFinished(this.jobId, reschedule);
			unbindJob(this);
		}

		// The rest of Android 15's IJobCallback, passed on under the scheduler's job id.
		@Override
		public void acknowledgeGetTransferredDownloadBytesMessage(int jobId, int workId, long transferredBytes)
				throws RemoteException {
			callback.acknowledgeGetTransferredDownloadBytesMessage(this.jobId, workId, transferredBytes);
		}

		@Override
		public void acknowledgeGetTransferredUploadBytesMessage(int jobId, int workId, long transferredBytes)
				throws RemoteException {
			callback.acknowledgeGetTransferredUploadBytesMessage(this.jobId, workId, transferredBytes);
		}

		@Override
		public JobWorkItem dequeueWork(int jobId) throws RemoteException {
			return callback.dequeueWork(this.jobId);
		}

		@Override
		public boolean completeWork(int jobId, int workId) throws RemoteException {
			return callback.completeWork(this.jobId, workId);
		}

		@Override
		public void updateEstimatedNetworkBytes(int jobId, JobWorkItem item, long downloadBytes, long uploadBytes)
				throws RemoteException {
			callback.updateEstimatedNetworkBytes(this.jobId, item, downloadBytes, uploadBytes);
		}

		@Override
		public void updateTransferredNetworkBytes(int jobId, JobWorkItem item, long downloadBytes, long uploadBytes)
				throws RemoteException {
			callback.updateTransferredNetworkBytes(this.jobId, item, downloadBytes, uploadBytes);
		}

		@Override
		public void setNotification(int jobId, int notificationId, Notification notification, int jobEndNotificationPolicy)
				throws RemoteException {
			callback.setNotification(this.jobId, notificationId, notification, jobEndNotificationPolicy);
		}

		private void finishAndUnbind() {
			try {
				callback.jobFinished(jobId, false);
			} catch (RemoteException e) {
				e.printStackTrace();
			} finally {
				unbindJob(this);
			}
		}
	}
}
