package Reflection.android.rms.resource;

import Reflection.ClassDef;
import Reflection.FieldDef;

public class ReceiverResourceLP {
    /** Huawei's receiver resource as its L ROMs have it: Class is null without mResourceConfig. */
    public static Class<?> Class = ClassDef.init(ReceiverResourceLP.class, "android.rms.resource.ReceiverResource");

    public static FieldDef<Object> mResourceConfig;

    static {
        if (mResourceConfig == null) {
            Class = null;
        }
    }
}
