package com.zenralix.doubleagent.service;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.PersistableBundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plugin jobs. A plugin's job runs in the device's JobScheduler under a host job id, which
 * service.proxy.JobProxy receives; this maps host ids to the plugin's job (JobId) and its
 * service (JobConfig). Kept in the preferences file "doubleagent_jobs".
 */
public class DAJobManager {
    /** A job as the plugin knows it: its user, package and own job id. */
    public static class JobId {
        public int vuid;
        public String packageName;
        public int jobId;

        public JobId(int vuid, String packageName, int jobId) {
            this.vuid = vuid;
            this.packageName = packageName;
            this.jobId = jobId;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof JobId)) return false;
            JobId that = (JobId) o;
            return vuid == that.vuid && jobId == that.jobId && packageName.equals(that.packageName);
        }

        @Override
        public int hashCode() {
            return (vuid * 31 + jobId) * 31 + packageName.hashCode();
        }
    }

    /** The plugin's job service class and the job's extras. */
    public static class JobConfig {
        public String serviceClassName;
        public PersistableBundle extras;

        public JobConfig(String serviceClassName, PersistableBundle extras) {
            this.serviceClassName = serviceClassName;
            this.extras = extras;
        }
    }

    private final Context context;
    private final SharedPreferences prefs;
    private final Map<Integer, Pair<JobId, JobConfig>> jobs = new HashMap<>();
    private int nextHostId;

    public DAJobManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("doubleagent_jobs", Context.MODE_PRIVATE);
        nextHostId = prefs.getInt("next_id", 1);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (!entry.getKey().startsWith("job_")) {
                continue;
            }
            String[] fields = ((String) entry.getValue()).split("\\|", 4);
            jobs.put(Integer.parseInt(entry.getKey().substring(4)), Pair.create(
                    new JobId(Integer.parseInt(fields[0]), fields[1], Integer.parseInt(fields[2])),
                    new JobConfig(fields[3], null)));
        }
    }

    private Integer findHostId(JobId id) {
        for (Map.Entry<Integer, Pair<JobId, JobConfig>> entry : jobs.entrySet()) {
            if (entry.getValue().first.equals(id)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Records a plugin job (jobId, run by serviceClassName) and returns the host job id it is to be
     * scheduled under; the same job keeps its host id.
     */
    public synchronized int scheduleJob(int vuid, String packageName, int jobId, String serviceClassName, PersistableBundle extras) {
        JobId id = new JobId(vuid, packageName, jobId);
        Integer hostId = findHostId(id);
        if (null == hostId) {
            hostId = nextHostId++;
        }
        jobs.put(hostId, Pair.create(id, new JobConfig(serviceClassName, extras)));
        prefs.edit().putInt("next_id", nextHostId)
                .putString("job_" + hostId, vuid + "|" + packageName + "|" + jobId + "|" + serviceClassName).apply();
        return hostId;
    }

    /** Cancels one plugin job; returns its host id, or -1 when there is no such job. */
    public synchronized int cancelJob(int vuid, String packageName, int jobId) {
        Integer hostId = findHostId(new JobId(vuid, packageName, jobId));
        if (null == hostId) {
            return -1;
        }
        remove(hostId);
        return hostId;
    }

    public synchronized void cancelAllJobs(int vuid, String packageName) {
        for (Integer hostId : new ArrayList<>(jobs.keySet())) {
            JobId id = jobs.get(hostId).first;
            if (id.vuid == vuid && id.packageName.equals(packageName)) {
                remove(hostId);
            }
        }
    }

    private void remove(int hostId) {
        jobs.remove(hostId);
        prefs.edit().remove("job_" + hostId).apply();
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (null != scheduler) {
            scheduler.cancel(hostId);
        }
    }

    /** The package's jobs pending in the JobScheduler (under their host ids). */
    public synchronized List<JobInfo> getAllPendingJobs(int vuid, String packageName) {
        List<JobInfo> result = new ArrayList<>();
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (null == scheduler) {
            return result;
        }
        for (JobInfo info : scheduler.getAllPendingJobs()) {
            Pair<JobId, JobConfig> job = jobs.get(info.getId());
            if (null != job && job.first.vuid == vuid && job.first.packageName.equals(packageName)) {
                result.add(info);
            }
        }
        return result;
    }

    public synchronized Pair<JobId, JobConfig> findJob(int hostId) {
        return jobs.get(hostId);
    }
}
