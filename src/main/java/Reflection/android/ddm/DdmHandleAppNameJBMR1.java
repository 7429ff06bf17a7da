/*
 * Binds the same real class as DdmHandleAppName, but the static setAppName overload that takes a
 * String and an int.
 */
package Reflection.android.ddm;

import Reflection.ClassDef;
import Reflection.MethodInfo;
import Reflection.StaticMethodDef;

public class DdmHandleAppNameJBMR1 {
    public static Class<?> Class = ClassDef.init(DdmHandleAppNameJBMR1.class, "android.ddm.DdmHandleAppName");

    @MethodInfo({String.class, int.class})
    public static StaticMethodDef<Void> setAppName;
}
