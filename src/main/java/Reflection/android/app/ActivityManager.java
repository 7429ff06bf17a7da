package Reflection.android.app;

import Reflection.ClassDef;
import Reflection.StaticFieldDef;

public class ActivityManager {
    public static Class<?> Class = ClassDef.init(ActivityManager.class, "android.app.ActivityManager");

    /** The android.util.Singleton that keeps the IActivityManager of this process. */
    public static StaticFieldDef<Object> IActivityManagerSingleton;
}
