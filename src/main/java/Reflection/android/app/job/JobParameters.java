/*
 * Mirror of android.app.job.JobParameters giving reflective access to a job object's jobId and
 * callback fields.
 */
package Reflection.android.app.job;

import Reflection.ClassDef;
import Reflection.FieldDef;

import android.os.IBinder;

public class JobParameters {
    public static Class<?> Class = ClassDef.init(JobParameters.class, "android.app.job.JobParameters");

    public static FieldDef<Integer> jobId;

    public static FieldDef<IBinder> callback;
}
