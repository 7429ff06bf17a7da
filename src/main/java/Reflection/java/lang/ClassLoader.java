/*
 * Mirror of java.lang.ClassLoader, bound directly to the class object, exposing the instance field
 * parent.
 */
package Reflection.java.lang;

import Reflection.ClassDef;
import Reflection.FieldDef;

public class ClassLoader {
    public static Class<?> Class = ClassDef.init(ClassLoader.class, java.lang.ClassLoader.class);

    public static FieldDef<java.lang.ClassLoader> parent;
}
