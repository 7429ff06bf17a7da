/*
 * Mirror of android.ddm.DdmHandleAppName binding the static setAppName overload that takes one
 * String.
 */
package Reflection.android.ddm;

import Reflection.ClassDef;
import Reflection.MethodInfo;
import Reflection.StaticMethodDef;

public class DdmHandleAppName {
    public static Class<?> Class = ClassDef.init(DdmHandleAppName.class, "android.ddm.DdmHandleAppName");

    @MethodInfo({String.class})
    public static StaticMethodDef<Void> setAppName;
}
