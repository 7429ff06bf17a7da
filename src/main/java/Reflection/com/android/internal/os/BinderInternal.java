/*
 * Mirror of com.android.internal.os.BinderInternal binding its static joinThreadPool method that
 * takes no arguments.
 */
package Reflection.com.android.internal.os;

import Reflection.ClassDef;
import Reflection.MethodInfo;
import Reflection.StaticMethodDef;

public class BinderInternal {
    public static Class<?> Class = ClassDef.init(BinderInternal.class, "com.android.internal.os.BinderInternal");

    @MethodInfo({})
    public static StaticMethodDef<Void> joinThreadPool;
}
