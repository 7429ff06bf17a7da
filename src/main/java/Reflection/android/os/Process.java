/*
 * Mirror of android.os.Process binding its static setArgV0 method, which takes one String.
 */
package Reflection.android.os;

import Reflection.ClassDef;
import Reflection.MethodInfo;
import Reflection.StaticMethodDef;

public class Process {
    public static Class<?> Class = ClassDef.init(Process.class, "android.os.Process");

    @MethodInfo({String.class})
    public static StaticMethodDef<Void> setArgV0;
}
