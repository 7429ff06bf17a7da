/*
 * Mirror of android.util.Singleton giving reflective read and write access to its mInstance field.
 */
package Reflection.android.util;

import Reflection.ClassDef;
import Reflection.FieldDef;

public class Singleton {
    public static Class<?> Class = ClassDef.init(Singleton.class, "android.util.Singleton");

    public static FieldDef<Object> mInstance;
}
