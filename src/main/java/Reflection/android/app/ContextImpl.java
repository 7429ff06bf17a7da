/*
 * Mirror of android.app.ContextImpl, bound by ClassDef.init as it loads; an absent member leaves
 * its field null.
 */
package Reflection.android.app;

import Reflection.ClassDef;
import Reflection.FieldDef;

public class ContextImpl {
    public static Class<?> Class = ClassDef.init(ContextImpl.class, "android.app.ContextImpl");

    /** The LoadedApk of the context. */
    public static FieldDef<Object> mPackageInfo;
}
