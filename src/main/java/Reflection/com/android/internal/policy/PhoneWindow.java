package Reflection.com.android.internal.policy;

import Reflection.ClassDef;
import Reflection.StaticFieldDef;

import android.os.IInterface;

public class PhoneWindow {
    public static class WindowManagerHolder {
        /**
         * The impl package name is tried first; when ClassDef.init returns null there, the static
         * block retries the package without impl, so Class is null only if neither name resolves.
         */
        public static Class<?> Class = ClassDef.init(WindowManagerHolder.class, "com.android.internal.policy.impl.PhoneWindow$WindowManagerHolder");
        static {
            if (Class == null) {
                Class = ClassDef.init(WindowManagerHolder.class, "com.android.internal.policy.PhoneWindow$WindowManagerHolder");
            }
        }

        public static StaticFieldDef<IInterface> sWindowManager;
    }
}
