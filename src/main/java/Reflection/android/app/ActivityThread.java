/*
 * Mirror of android.app.ActivityThread: ClassDef.init binds each field below by name when the
 * mirror class loads, and any member it cannot find stays null.
 */
package Reflection.android.app;

import Reflection.ClassDef;
import Reflection.FieldDef;
import Reflection.MethodInfo;
import Reflection.StaticMethodDef;

import android.app.Instrumentation;
import android.os.IInterface;

import java.util.Map;

public class ActivityThread {
    public static Class<?> Class = ClassDef.init(ActivityThread.class, "android.app.ActivityThread");

    /**
     * The empty MethodInfo selects the zero-argument overload; without it, the first declared
     * method of that name would be taken.
     */
    @MethodInfo({})
    public static StaticMethodDef<Object> currentActivityThread;

    public static FieldDef<Instrumentation> mInstrumentation;

    /** Provider records of this process by authority key. */
    public static FieldDef<Map<Object, Object>> mProviderMap;

    public static class ProviderClientRecord {
        public static Class<?> Class = ClassDef.init(ProviderClientRecord.class, "android.app.ActivityThread$ProviderClientRecord");

        public static FieldDef<String[]> mNames;

        public static FieldDef<IInterface> mProvider;
    }
}
