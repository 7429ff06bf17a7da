/*
 * Mirrors com.android.internal.R and its nested styleable class; the two are bound independently,
 * each when its own mirror class loads.
 */
package Reflection.com.android.internal;

import Reflection.ClassDef;
import Reflection.StaticFieldDef;

public class R_DA {
    public static Class<?> Class = ClassDef.init(R_DA.class, "com.android.internal.R");

    public static class styleable {
        public static Class<?> Class = ClassDef.init(styleable.class, "com.android.internal.R$styleable");

        public static StaticFieldDef<int[]> Window;

        public static StaticFieldDef<Integer> Window_windowFullscreen;
    }
}
