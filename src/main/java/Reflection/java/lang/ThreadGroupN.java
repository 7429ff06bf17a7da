package Reflection.java.lang;

import Reflection.ClassDef;
import Reflection.FieldDef;

public class ThreadGroupN {
    /**
     * ThreadGroupN mirrors java.lang.ThreadGroup directly, so parent and groups name its internal
     * fields.
     */
    public static Class<?> Class = ClassDef.init(ThreadGroupN.class, java.lang.ThreadGroup.class);

    public static FieldDef<java.lang.ThreadGroup> parent;

    public static FieldDef<java.lang.ThreadGroup[]> groups;
}
