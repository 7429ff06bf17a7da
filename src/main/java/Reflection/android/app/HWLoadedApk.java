package Reflection.android.app;

import Reflection.ClassDef;
import Reflection.FieldDef;

public class HWLoadedApk {
    /**
     * LoadedApk as Huawei's ROMs have it: Class stays null where LoadedApk has no
     * mReceiverResource, so callers can tell the ROM by Class alone.
     */
    public static Class<?> Class = ClassDef.init(HWLoadedApk.class, "android.app.LoadedApk");

    public static FieldDef<Object> mReceiverResource;

    static {
        if (mReceiverResource == null) {
            Class = null;
        }
    }
}
